/*
 * Translates object-detector class labels into localized display text. A static table, filled once
 * when the class loads, maps lower-case English labels to string resource IDs. fa() normalizes the
 * incoming label, looks it up, and resolves a hit through PublicVals.getString. A label not in the
 * table comes back as the trimmed input, so callers always get something to show for a non-null
 * label.
 */
package com.quadatix.rasascreenreader.eye1.objectdetection;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.untils.Logger;

import java.util.HashMap;
import java.util.Map;

public final class CocoLabelsFa {

    /**
     * Keys are stored lower-case with single spaces, because fa() lower-cases its input before the
     * lookup. Values are resource IDs rather than text, so PublicVals.getString fetches the text
     * again on every hit instead of this class caching it.
     */
    private static final Map<String, Integer> MAP = new HashMap<>();

    static {
        // Runs once at class initialization. After that the map is only read by fa(), so no entry
        // changes at runtime.
        MAP.put("person", R.string.Str_CocoLabelsFa_person);
        MAP.put("bicycle", R.string.Str_CocoLabelsFa_bicycle);
        MAP.put("car", R.string.Str_CocoLabelsFa_car);
        MAP.put("motorcycle", R.string.Str_CocoLabelsFa_motorcycle);
        MAP.put("airplane", R.string.Str_CocoLabelsFa_airplane);
        MAP.put("bus", R.string.Str_CocoLabelsFa_bus);
        MAP.put("train", R.string.Str_CocoLabelsFa_train);
        MAP.put("truck", R.string.Str_CocoLabelsFa_truck);
        MAP.put("boat", R.string.Str_CocoLabelsFa_boat);
        MAP.put("traffic light", R.string.Str_CocoLabelsFa_traffic_light);
        MAP.put("fire hydrant", R.string.Str_CocoLabelsFa_fire_hydrant);
        MAP.put("stop sign", R.string.Str_CocoLabelsFa_stop_sign);
        MAP.put("parking meter", R.string.Str_CocoLabelsFa_parking_meter);
        MAP.put("bench", R.string.Str_CocoLabelsFa_bench);
        MAP.put("bird", R.string.Str_CocoLabelsFa_bird);
        MAP.put("cat", R.string.Str_CocoLabelsFa_cat);
        MAP.put("dog", R.string.Str_CocoLabelsFa_dog);
        MAP.put("horse", R.string.Str_CocoLabelsFa_horse);
        MAP.put("sheep", R.string.Str_CocoLabelsFa_sheep);
        MAP.put("cow", R.string.Str_CocoLabelsFa_cow);
        MAP.put("elephant", R.string.Str_CocoLabelsFa_elephant);
        MAP.put("bear", R.string.Str_CocoLabelsFa_bear);
        MAP.put("zebra", R.string.Str_CocoLabelsFa_zebra);
        MAP.put("giraffe", R.string.Str_CocoLabelsFa_giraffe);
        MAP.put("backpack", R.string.Str_CocoLabelsFa_backpack);
        MAP.put("umbrella", R.string.Str_CocoLabelsFa_umbrella);
        MAP.put("handbag", R.string.Str_CocoLabelsFa_handbag);
        MAP.put("tie", R.string.Str_CocoLabelsFa_tie);
        MAP.put("suitcase", R.string.Str_CocoLabelsFa_suitcase);
        MAP.put("frisbee", R.string.Str_CocoLabelsFa_frisbee);
        MAP.put("skis", R.string.Str_CocoLabelsFa_skis);
        MAP.put("snowboard", R.string.Str_CocoLabelsFa_snowboard);
        MAP.put("sports ball", R.string.Str_CocoLabelsFa_sports_ball);
        MAP.put("kite", R.string.Str_CocoLabelsFa_kite);
        MAP.put("baseball bat", R.string.Str_CocoLabelsFa_baseball_bat);
        MAP.put("baseball glove", R.string.Str_CocoLabelsFa_baseball_glove);
        MAP.put("skateboard", R.string.Str_CocoLabelsFa_skateboard);
        MAP.put("surfboard", R.string.Str_CocoLabelsFa_surfboard);
        MAP.put("tennis racket", R.string.Str_CocoLabelsFa_tennis_racket);
        MAP.put("bottle", R.string.Str_CocoLabelsFa_bottle);
        MAP.put("wine glass", R.string.Str_CocoLabelsFa_wine_glass);
        MAP.put("cup", R.string.Str_CocoLabelsFa_cup);
        MAP.put("fork", R.string.Str_CocoLabelsFa_fork);
        MAP.put("knife", R.string.Str_CocoLabelsFa_knife);
        MAP.put("spoon", R.string.Str_CocoLabelsFa_spoon);
        MAP.put("bowl", R.string.Str_CocoLabelsFa_bowl);
        MAP.put("banana", R.string.Str_CocoLabelsFa_banana);
        MAP.put("apple", R.string.Str_CocoLabelsFa_apple);
        MAP.put("sandwich", R.string.Str_CocoLabelsFa_sandwich);
        MAP.put("orange", R.string.Str_CocoLabelsFa_orange);
        MAP.put("broccoli", R.string.Str_CocoLabelsFa_broccoli);
        MAP.put("carrot", R.string.Str_CocoLabelsFa_carrot);
        MAP.put("hot dog", R.string.Str_CocoLabelsFa_hot_dog);
        MAP.put("pizza", R.string.Str_CocoLabelsFa_pizza);
        MAP.put("donut", R.string.Str_CocoLabelsFa_donut);
        MAP.put("cake", R.string.Str_CocoLabelsFa_cake);
        MAP.put("chair", R.string.Str_CocoLabelsFa_chair);
        MAP.put("couch", R.string.Str_CocoLabelsFa_couch);
        MAP.put("potted plant", R.string.Str_CocoLabelsFa_potted_plant);
        MAP.put("bed", R.string.Str_CocoLabelsFa_bed);
        MAP.put("dining table", R.string.Str_CocoLabelsFa_dining_table);
        MAP.put("toilet", R.string.Str_CocoLabelsFa_toilet);
        MAP.put("tv", R.string.Str_CocoLabelsFa_tv);
        MAP.put("laptop", R.string.Str_CocoLabelsFa_laptop);
        MAP.put("mouse", R.string.Str_CocoLabelsFa_mouse);
        MAP.put("remote", R.string.Str_CocoLabelsFa_remote);
        MAP.put("keyboard", R.string.Str_CocoLabelsFa_keyboard);
        MAP.put("cell phone", R.string.Str_CocoLabelsFa_cell_phone);
        MAP.put("microwave", R.string.Str_CocoLabelsFa_microwave);
        MAP.put("oven", R.string.Str_CocoLabelsFa_oven);
        MAP.put("toaster", R.string.Str_CocoLabelsFa_toaster);
        MAP.put("sink", R.string.Str_CocoLabelsFa_sink);
        MAP.put("refrigerator", R.string.Str_CocoLabelsFa_refrigerator);
        MAP.put("book", R.string.Str_CocoLabelsFa_book);
        MAP.put("clock", R.string.Str_CocoLabelsFa_clock);
        MAP.put("vase", R.string.Str_CocoLabelsFa_vase);
        MAP.put("scissors", R.string.Str_CocoLabelsFa_scissors);
        MAP.put("teddy bear", R.string.Str_CocoLabelsFa_teddy_bear);
        MAP.put("hair drier", R.string.Str_CocoLabelsFa_hair_drier);
        MAP.put("toothbrush", R.string.Str_CocoLabelsFa_toothbrush);
        // These last two keys work like the others: any detector label spelled "door" or "stairs",
        // in any case, gets translated.
        MAP.put("door", R.string.Str_CocoLabelsFa_door);
        MAP.put("stairs", R.string.Str_CocoLabelsFa_stairs);
    }

    /**
     * Private constructor; the class has only static members and is never instantiated.
     */
    private CocoLabelsFa() {
    }

    /**
     * Returns null for null input, translated text on a hit, and otherwise the trimmed original.
     * Example: " Traffic Light " trims to "Traffic Light", keys as "traffic light" and resolves to
     * its resource string. "Sofa" has no entry, so "Sofa" is returned with its case kept. Inner
     * whitespace is not collapsed, so "traffic  light" with two spaces misses and is returned as
     * is.
     */
    public static String fa(final String label) {
        if (label == null) return null;
        final String trimmed = label.trim();
        // The lower-cased key is kept apart from trimmed so the fallback keeps the caller's
        // original capitalization.
        final String key = trimmed.toLowerCase();
        final Integer resId = MAP.get(key);
        if (resId == null) {
            return trimmed;
        }
        final String farsi = PublicVals.getString(resId);
        // Logs every successful translation at debug level; misses are not logged.
        Logger.d("CocoLabelsFa ",farsi);
        return farsi;
    }
}
