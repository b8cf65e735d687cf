/*
 * Prepares raw screen or notification text to be spoken in Persian. RepStr runs a fixed chain over
 * the text: it spaces out zero-width non-joiners, renames Arabic diacritic names, unifies Arabic
 * letter forms and blanks bidirectional controls. It then hands the text to LanguageUtils and
 * WordTranslator, swaps punctuation for spoken names according to the mode from PublicVals, and,
 * when the sayEmoji setting is on, swaps emoji for their names. formatNotification is a separate
 * path that lowercases text and replaces whole English words and phrases from a fixed dictionary
 * with Persian ones, longest key first. The dictionary, the emoji table and the compiled emoji
 * pattern are static, filled once by the static initializer and only read afterwards. Emoji names
 * are fetched through PublicVals.getString once, at that time, while punctuation and diacritic
 * names are fetched on every call.
 */
package com.quadatix.rasascreenreader.untils;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has only static members and is used without instances; every table it reads is ready once class
 * initialization has finished.
 */
public class PersianTranslator {

    /**
     * Maps English words, phrases and package names to Persian literals, and only
     * formatNotification reads it. Every key is lowercase because formatNotification lowercases
     * its input before matching, so a key containing a capital letter could never match anything.
     */
    private static final Map<String, String> DICTIONARY = new HashMap<>();
    /**
     * Maps an emoji sequence to its spoken name, filled by the static block with names from
     * PublicVals.getString. HashMap.put replaces the value of an existing key, so an emoji put
     * more than once keeps the name from its last put, and the pattern built from the keys lists
     * each emoji only once.
     */
    private static final Map<String, String> emojiMap;
    /**
     * Built once from the keys as they stand at the end of the static block. The alternatives
     * are ordered longest key first, since a Java regex alternation takes the first alternative
     * that matches at a position.
     */
    private static final Pattern emojiPattern;

    /**
     * The four modes form an ordered scale that processPunctuation reads through <= tests, so
     * their numeric order matters. At ALL every recognised symbol is spoken by name and the symbol
     * itself is kept after the name. A mode below 0 behaves like ALL and one above 3 like SOME,
     * since only <= 0, <= 1 and the NONE case are tested.
     */
    public static final int PUNCTUATION_ALL = 0;
    /**
     * Every recognised symbol is still named. The char itself is kept only for . , ? ! ; : # % *,
     * the Arabic comma and question mark, and quotation marks; for the other symbols only the name
     * and a space remain.
     */
    public static final int PUNCTUATION_MOST = 1;
    /**
     * Differs from MOST only for quotation marks (« » and the straight double quote), whose chars
     * are dropped after their names in this mode.
     */
    public static final int PUNCTUATION_SOME = 2;
    /**
     * Speaks no names at all. The chars . , ? ! : % and the Arabic comma and question mark stay as
     * bare chars, and every other recognised symbol becomes a single space.
     */
    public static final int PUNCTUATION_NONE = 3;



    static {

        // Package names and bare app names map to the same Persian value, so either form reads the
        // same. The longer package key is applied first by formatNotification's sort, e.g.
        // com.whatsapp (12 chars) before whatsapp (8).
        DICTIONARY.put("com.whatsapp", "واتساپ");
        DICTIONARY.put("whatsapp", "واتساپ");
        DICTIONARY.put("telegram", "تلگرام");
        // At 22 chars this key is longer than telegram (8) and messenger (9), so it is replaced
        // whole before those shorter keys could split it into two separate Persian words.
        DICTIONARY.put("org.telegram.messenger", "تلگرام");
        DICTIONARY.put("instagram", "اینستاگرام");
        DICTIONARY.put("com.instagram.android", "اینستاگرام");
        DICTIONARY.put("snapchat", "اسنپ‌چت");
        DICTIONARY.put("twitter", "توییتر");
        DICTIONARY.put("facebook", "فیسبوک");
        DICTIONARY.put("messenger", "مسنجر");
        DICTIONARY.put("gmail", "جیمیل");
        DICTIONARY.put("youtube", "یوتیوب");
        DICTIONARY.put("signal", "سیگنال");
        DICTIONARY.put("discord", "دیسکورد");
        DICTIONARY.put("tiktok", "تیک‌تاک");
        DICTIONARY.put("sapp", "سروش");
        DICTIONARY.put("eitaa", "آیتا");
        DICTIONARY.put("rubika", "روبیکا");

        // واژگان مرتبط با گوشی و رابط کاربری
        DICTIONARY.put("phone", "تلفن");
        // message and messages need separate keys: with \b on both sides, message cannot match
        // inside messages, because the trailing s leaves no word boundary.
        DICTIONARY.put("messages", "پیام");
        DICTIONARY.put("sms", "پیامک");
        DICTIONARY.put("clock", "ساعت");
        DICTIONARY.put("notification", "اعلان");
        DICTIONARY.put("notifications", "اعلان‌ها");
        DICTIONARY.put("message", "پیام");
        // Multi-word keys such as new message (11 chars) sort ahead of message (7). That way the
        // whole phrase becomes one Persian phrase instead of new staying English while message is
        // translated alone.
        DICTIONARY.put("new message", "پیام جدید");
        DICTIONARY.put("new messages", "پیام‌های جدید");
        DICTIONARY.put("unread message", "پیام خوانده‌نشده");
        DICTIONARY.put("unread messages", "پیام‌های خوانده‌نشده");
        DICTIONARY.put("missed call", "تماس از دست رفته");
        DICTIONARY.put("battery low", "باتری ضعیف");
        DICTIONARY.put("charging", "در حال شارژ");
        DICTIONARY.put("wifi", "وای‌فای");
        // connected contains on, but it is replaced first because it is longer (9 vs 2). The \b
        // anchors would keep on from matching inside it in any case.
        DICTIONARY.put("connected", "متصل شد");
        DICTIONARY.put("typing", "در حال تایپ");
        DICTIONARY.put("seen", "دیده شده");

        // حروف اضافه، ربط و رایج انگلیسی
        DICTIONARY.put("from", "از");
        // Short prepositions come last in the sorted pass, so they only touch English words still
        // left after all longer phrases have been swapped. at, on and in all map to the same
        // Persian word.
        DICTIONARY.put("to", "به");
        DICTIONARY.put("by", "توسط");
        DICTIONARY.put("with", "با");
        DICTIONARY.put("at", "در");
        DICTIONARY.put("on", "در");
        DICTIONARY.put("in", "در");
        DICTIONARY.put("for", "برای");
        DICTIONARY.put("via", "از طریق");
        DICTIONARY.put("chat", "گفت و گو");
        // chat and chats share one value, so singular and plural are read alike.
        DICTIONARY.put("chats", "گفت و گو");

        // عبارات اعلان رایج
        DICTIONARY.put("sent by", "ارسال شده توسط");
        // These phrases contain from, by or to, which also have keys of their own. Being longer,
        // each phrase sorts first and is replaced as one unit, e.g. received from (13 chars)
        // before from (4).
        DICTIONARY.put("received from", "دریافت شده از");
        DICTIONARY.put("forwarded by", "فوروارد شده توسط");
        DICTIONARY.put("delivered to", "تحویل داده شده به");




        // Every emoji name is fetched through PublicVals.getString while this class initializes.
        // PublicVals must therefore be able to serve strings the first time this class is touched,
        // and the names stay as they were at that moment. An exception thrown in this block makes
        // class initialization fail, and the class cannot be used afterwards.
        emojiMap = new HashMap<>();
        emojiMap.put("😀", PublicVals.getString(R.string.PersianTranslator_emoji_smile));
        emojiMap.put("😁", PublicVals.getString(R.string.PersianTranslator_emoji_big_smile));
        emojiMap.put("😂", PublicVals.getString(R.string.PersianTranslator_emoji_laugh_cry));
        emojiMap.put("🤣", PublicVals.getString(R.string.PersianTranslator_emoji_roll_laugh));
        emojiMap.put("😃", PublicVals.getString(R.string.PersianTranslator_emoji_happy));
        // Different emoji may share one resource, as 😃 and 😄 do, and are then spoken identically.
        emojiMap.put("😄", PublicVals.getString(R.string.PersianTranslator_emoji_happy));
        emojiMap.put("😅", PublicVals.getString(R.string.PersianTranslator_emoji_sweat_smile));
        emojiMap.put("😆", PublicVals.getString(R.string.PersianTranslator_emoji_laugh));
        emojiMap.put("😉", PublicVals.getString(R.string.PersianTranslator_emoji_wink));
        emojiMap.put("😊", PublicVals.getString(R.string.PersianTranslator_emoji_glad));
        emojiMap.put("😎", PublicVals.getString(R.string.PersianTranslator_emoji_cool));
        emojiMap.put("😍", PublicVals.getString(R.string.PersianTranslator_emoji_love));
        emojiMap.put("😘", PublicVals.getString(R.string.PersianTranslator_emoji_kiss_heart));
        emojiMap.put("😗", PublicVals.getString(R.string.PersianTranslator_emoji_kiss));
        emojiMap.put("😙", PublicVals.getString(R.string.PersianTranslator_emoji_kiss));
        emojiMap.put("😚", PublicVals.getString(R.string.PersianTranslator_emoji_kiss));
        emojiMap.put("🙂", PublicVals.getString(R.string.PersianTranslator_emoji_slight_smile));
        emojiMap.put("🥹", PublicVals.getString(R.string.PersianTranslator_emoji_tear_smile));
        emojiMap.put("☺️", PublicVals.getString(R.string.PersianTranslator_emoji_gentle_smile));

        // 😚 and 😙 are each put three times in this block. Every put replaces the previous name, so
        // the names actually spoken are those of the last puts, kiss_closed and kiss_open, further
        // down.
        emojiMap.put("😚", PublicVals.getString(R.string.PersianTranslator_emoji_send_kiss));
        emojiMap.put("😙", PublicVals.getString(R.string.PersianTranslator_emoji_smile_kiss));

        emojiMap.put("😰", PublicVals.getString(R.string.PersianTranslator_emoji_stress));
        emojiMap.put("😨", PublicVals.getString(R.string.PersianTranslator_emoji_scared));
        emojiMap.put("😱", PublicVals.getString(R.string.PersianTranslator_emoji_scream));
        emojiMap.put("😧", PublicVals.getString(R.string.PersianTranslator_emoji_anguish));

        emojiMap.put("🤪", PublicVals.getString(R.string.PersianTranslator_emoji_goofy));
        emojiMap.put("🤨", PublicVals.getString(R.string.PersianTranslator_emoji_raised_eyebrow));

        emojiMap.put("🧐", PublicVals.getString(R.string.PersianTranslator_emoji_monocle));
        emojiMap.put("🤓", PublicVals.getString(R.string.PersianTranslator_emoji_nerd));

        emojiMap.put("🥸", PublicVals.getString(R.string.PersianTranslator_emoji_disguised));



        emojiMap.put("🤡", PublicVals.getString(R.string.PersianTranslator_emoji_clown));
        emojiMap.put("👹", PublicVals.getString(R.string.PersianTranslator_emoji_ogre));
        emojiMap.put("👺", PublicVals.getString(R.string.PersianTranslator_emoji_goblin));
        emojiMap.put("👻", PublicVals.getString(R.string.PersianTranslator_emoji_ghost));
        emojiMap.put("😵", PublicVals.getString(R.string.PersianTranslator_emoji_dizzy));
        emojiMap.put("🥺", PublicVals.getString(R.string.PersianTranslator_emoji_pleading));
        emojiMap.put("😞", PublicVals.getString(R.string.PersianTranslator_emoji_disappointed));
        emojiMap.put("😔", PublicVals.getString(R.string.PersianTranslator_emoji_pensive));
        emojiMap.put("😟", PublicVals.getString(R.string.PersianTranslator_emoji_worried));
        emojiMap.put("😩", PublicVals.getString(R.string.PersianTranslator_emoji_weary));
        emojiMap.put("😋", PublicVals.getString(R.string.PersianTranslator_emoji_yum));
        emojiMap.put("😌", PublicVals.getString(R.string.PersianTranslator_emoji_relieved));
        // Many keys put earlier are put again later in this block with other resource names, such
        // as 😎, 🤣, 😉, 😌, 😔, 🙃 and 🤑. Wherever a key repeats, the later put wins, so changing the
        // name of such an emoji means editing its last put.
        emojiMap.put("😎", PublicVals.getString(R.string.PersianTranslator_emoji_calm_cool));
        emojiMap.put("🤩", PublicVals.getString(R.string.PersianTranslator_emoji_starry_eyes));
        emojiMap.put("🥰", PublicVals.getString(R.string.PersianTranslator_emoji_loving_face));
        emojiMap.put("😚", PublicVals.getString(R.string.PersianTranslator_emoji_kiss_closed));
        emojiMap.put("😙", PublicVals.getString(R.string.PersianTranslator_emoji_kiss_open));
        emojiMap.put("😽", PublicVals.getString(R.string.PersianTranslator_emoji_cat_kiss));

        // 🔹 احساسات خجالتی و مرموز
        emojiMap.put("🤭", PublicVals.getString(R.string.PersianTranslator_emoji_hand_over_mouth));
        emojiMap.put("🤫", PublicVals.getString(R.string.PersianTranslator_emoji_shushing));
        emojiMap.put("🤥", PublicVals.getString(R.string.PersianTranslator_emoji_liar));
        emojiMap.put("🥱", PublicVals.getString(R.string.PersianTranslator_emoji_yawning));
        // A sequence joined by a zero-width joiner (U+200D): 😮 (2 chars), the joiner (1) and 💨 (2)
        // make 5 chars. It sorts ahead of 😮 and 💨, which are keys too, so the sequence gets the
        // exhale name instead of two names. RepStr replaces only U+200C and removeInvisibleChars
        // skips U+200D, so the joiner is still present when the pattern runs.
        emojiMap.put("😮‍💨", PublicVals.getString(R.string.PersianTranslator_emoji_exhale));

        // 🔹 احساسات منفی و ناراحت
        emojiMap.put("😓", PublicVals.getString(R.string.PersianTranslator_emoji_cold_sweat));
        emojiMap.put("😵‍💫", PublicVals.getString(R.string.PersianTranslator_emoji_dizzy_eyes));
        emojiMap.put("🥴", PublicVals.getString(R.string.PersianTranslator_emoji_woozy));
        emojiMap.put("🤕", PublicVals.getString(R.string.PersianTranslator_emoji_bandaged_head));
        emojiMap.put("🤒", PublicVals.getString(R.string.PersianTranslator_emoji_fever));
        emojiMap.put("🤣", PublicVals.getString(R.string.PersianTranslator_emoji_rolling_laugh));
// 🔹 احساسات شوخ‌طبعی و شیطنت
        emojiMap.put("🙃", PublicVals.getString(R.string.PersianTranslator_emoji_upside_down));
        emojiMap.put("😉", PublicVals.getString(R.string.PersianTranslator_emoji_wink2));
        emojiMap.put("😜", PublicVals.getString(R.string.PersianTranslator_emoji_tongue_wink));
        emojiMap.put("😝", PublicVals.getString(R.string.PersianTranslator_emoji_tongue_squint));
        emojiMap.put("🤑", PublicVals.getString(R.string.PersianTranslator_emoji_money_mouth));
// 🔹 احساسات بیمار و ناراحت
        emojiMap.put("🤢", PublicVals.getString(R.string.PersianTranslator_emoji_nauseated));
        emojiMap.put("🤮", PublicVals.getString(R.string.PersianTranslator_emoji_vomit));
        emojiMap.put("🤧", PublicVals.getString(R.string.PersianTranslator_emoji_sneeze));
        emojiMap.put("😇", PublicVals.getString(R.string.PersianTranslator_emoji_halo));
        emojiMap.put("🥳", PublicVals.getString(R.string.PersianTranslator_emoji_party));

// 🔹 ترکیبی و متفرقه
        emojiMap.put("🤠", PublicVals.getString(R.string.PersianTranslator_emoji_cowboy));
        emojiMap.put("🥸", PublicVals.getString(R.string.PersianTranslator_emoji_disguised));
        emojiMap.put("🤗", PublicVals.getString(R.string.PersianTranslator_emoji_hugging));
        emojiMap.put("🤔", PublicVals.getString(R.string.PersianTranslator_emoji_thinking));
        emojiMap.put("😐", PublicVals.getString(R.string.PersianTranslator_emoji_neutral));
        emojiMap.put("😑", PublicVals.getString(R.string.PersianTranslator_emoji_blank));
        emojiMap.put("😶", PublicVals.getString(R.string.PersianTranslator_emoji_silent));
        emojiMap.put("🙄", PublicVals.getString(R.string.PersianTranslator_emoji_eye_roll));
        emojiMap.put("😏", PublicVals.getString(R.string.PersianTranslator_emoji_smirk));
        emojiMap.put("😣", PublicVals.getString(R.string.PersianTranslator_emoji_frustrated));
        emojiMap.put("😥", PublicVals.getString(R.string.PersianTranslator_emoji_sad_relieved));
        emojiMap.put("😮", PublicVals.getString(R.string.PersianTranslator_emoji_astonished));
        emojiMap.put("🤐", PublicVals.getString(R.string.PersianTranslator_emoji_zipper_mouth));
        emojiMap.put("😯", PublicVals.getString(R.string.PersianTranslator_emoji_hushed));
        emojiMap.put("😪", PublicVals.getString(R.string.PersianTranslator_emoji_sleepy));
        emojiMap.put("😫", PublicVals.getString(R.string.PersianTranslator_emoji_tired));
        emojiMap.put("😴", PublicVals.getString(R.string.PersianTranslator_emoji_sleeping));
        emojiMap.put("😌", PublicVals.getString(R.string.PersianTranslator_emoji_relieved2));
        emojiMap.put("😛", PublicVals.getString(R.string.PersianTranslator_emoji_tongue_out));
        emojiMap.put("😜", PublicVals.getString(R.string.PersianTranslator_emoji_joking));
        emojiMap.put("😝", PublicVals.getString(R.string.PersianTranslator_emoji_joking2));
        emojiMap.put("🤤", PublicVals.getString(R.string.PersianTranslator_emoji_drooling));
        emojiMap.put("😒", PublicVals.getString(R.string.PersianTranslator_emoji_unamused));
        emojiMap.put("😓", PublicVals.getString(R.string.PersianTranslator_emoji_embarrassed_sweat));
        emojiMap.put("😔", PublicVals.getString(R.string.PersianTranslator_emoji_sad));
        emojiMap.put("😕", PublicVals.getString(R.string.PersianTranslator_emoji_confused));
        emojiMap.put("🙃", PublicVals.getString(R.string.PersianTranslator_emoji_upside_down2));
        emojiMap.put("🤑", PublicVals.getString(R.string.PersianTranslator_emoji_greedy));
        emojiMap.put("😲", PublicVals.getString(R.string.PersianTranslator_emoji_astonished2));
        emojiMap.put("☹️", PublicVals.getString(R.string.PersianTranslator_emoji_frown));
        emojiMap.put("🙁", PublicVals.getString(R.string.PersianTranslator_emoji_slight_frown));
        emojiMap.put("😖", PublicVals.getString(R.string.PersianTranslator_emoji_confounded));
        emojiMap.put("😞", PublicVals.getString(R.string.PersianTranslator_emoji_disappointed2));
        emojiMap.put("😟", PublicVals.getString(R.string.PersianTranslator_emoji_worried2));
        emojiMap.put("😤", PublicVals.getString(R.string.PersianTranslator_emoji_triumph));
        emojiMap.put("😢", PublicVals.getString(R.string.PersianTranslator_emoji_crying));
        emojiMap.put("😭", PublicVals.getString(R.string.PersianTranslator_emoji_sobbing));
        emojiMap.put("😦", PublicVals.getString(R.string.PersianTranslator_emoji_frowning));
        emojiMap.put("😧", PublicVals.getString(R.string.PersianTranslator_emoji_anguished));
        emojiMap.put("😨", PublicVals.getString(R.string.PersianTranslator_emoji_fearful));
        emojiMap.put("😩", PublicVals.getString(R.string.PersianTranslator_emoji_weary2));
        emojiMap.put("🤯", PublicVals.getString(R.string.PersianTranslator_emoji_exploding_head));
        emojiMap.put("😬", PublicVals.getString(R.string.PersianTranslator_emoji_grimace));
        emojiMap.put("😰", PublicVals.getString(R.string.PersianTranslator_emoji_anxious_sweat));
        emojiMap.put("😱", PublicVals.getString(R.string.PersianTranslator_emoji_scream2));
        emojiMap.put("🥵", PublicVals.getString(R.string.PersianTranslator_emoji_hot_face));
        emojiMap.put("🥶", PublicVals.getString(R.string.PersianTranslator_emoji_cold_face));
        emojiMap.put("😳", PublicVals.getString(R.string.PersianTranslator_emoji_flushed));
        emojiMap.put("🤪", PublicVals.getString(R.string.PersianTranslator_emoji_crazy));
        emojiMap.put("😵", PublicVals.getString(R.string.PersianTranslator_emoji_dizzy_face));
        emojiMap.put("🥴", PublicVals.getString(R.string.PersianTranslator_emoji_woozy_face));
        emojiMap.put("😠", PublicVals.getString(R.string.PersianTranslator_emoji_angry));
        emojiMap.put("😡", PublicVals.getString(R.string.PersianTranslator_emoji_rage));
        emojiMap.put("🤬", PublicVals.getString(R.string.PersianTranslator_emoji_swear));
        emojiMap.put("🤥", PublicVals.getString(R.string.PersianTranslator_emoji_liar2));
        emojiMap.put("🤫", PublicVals.getString(R.string.PersianTranslator_emoji_shushing2));
        emojiMap.put("🤭", PublicVals.getString(R.string.PersianTranslator_emoji_hand_mouth));
        emojiMap.put("🧐", PublicVals.getString(R.string.PersianTranslator_emoji_curious));
        emojiMap.put("🤓", PublicVals.getString(R.string.PersianTranslator_emoji_smart));
        emojiMap.put("😇", PublicVals.getString(R.string.PersianTranslator_emoji_angel));
        emojiMap.put("🥳", PublicVals.getString(R.string.PersianTranslator_emoji_celebrate));
        // These couple and family sequences contain ❤️, which is a key of its own. Each sequence
        // is longer than any of its parts, so the longest-first pattern matches it whole before
        // any part can match.
        emojiMap.put("👨‍❤️‍👨", PublicVals.getString(R.string.PersianTranslator_emoji_men_love));
        emojiMap.put("👩‍❤️‍👩", PublicVals.getString(R.string.PersianTranslator_emoji_women_love));
        emojiMap.put("👨‍👩‍👧", PublicVals.getString(R.string.PersianTranslator_emoji_family));
        emojiMap.put("👨‍👨‍👧", PublicVals.getString(R.string.PersianTranslator_emoji_family_two_dads));
        emojiMap.put("👩‍👩‍👦", PublicVals.getString(R.string.PersianTranslator_emoji_family_two_moms));
        emojiMap.put("🤵", PublicVals.getString(R.string.PersianTranslator_emoji_man_in_tux));
        emojiMap.put("👰", PublicVals.getString(R.string.PersianTranslator_emoji_bride));
        emojiMap.put("🤰", PublicVals.getString(R.string.PersianTranslator_emoji_pregnant));
        emojiMap.put("👼", PublicVals.getString(R.string.PersianTranslator_emoji_baby_angel));
        emojiMap.put("💁", PublicVals.getString(R.string.PersianTranslator_emoji_info));
        emojiMap.put("🙅", PublicVals.getString(R.string.PersianTranslator_emoji_prohibited));
        emojiMap.put("🙆", PublicVals.getString(R.string.PersianTranslator_emoji_approved));
        emojiMap.put("💆", PublicVals.getString(R.string.PersianTranslator_emoji_face_massage));
        emojiMap.put("🥺", PublicVals.getString(R.string.PersianTranslator_emoji_pleading2));
        emojiMap.put("🤠", PublicVals.getString(R.string.PersianTranslator_emoji_cowboy2));
        emojiMap.put("👻", PublicVals.getString(R.string.PersianTranslator_emoji_ghost2));
        emojiMap.put("💀", PublicVals.getString(R.string.PersianTranslator_emoji_skull));
        emojiMap.put("☠️", PublicVals.getString(R.string.PersianTranslator_emoji_death));
        emojiMap.put("👽", PublicVals.getString(R.string.PersianTranslator_emoji_alien));
        emojiMap.put("🤖", PublicVals.getString(R.string.PersianTranslator_emoji_robot));
        emojiMap.put("💩", PublicVals.getString(R.string.PersianTranslator_emoji_poop));
        emojiMap.put("🔥", PublicVals.getString(R.string.PersianTranslator_emoji_fire));
        emojiMap.put("✨", PublicVals.getString(R.string.PersianTranslator_emoji_sparkles));
        emojiMap.put("⭐", PublicVals.getString(R.string.PersianTranslator_emoji_star));
        emojiMap.put("🌟", PublicVals.getString(R.string.PersianTranslator_emoji_glowing_star));
        emojiMap.put("💫", PublicVals.getString(R.string.PersianTranslator_emoji_dizzy_star));
        emojiMap.put("💥", PublicVals.getString(R.string.PersianTranslator_emoji_collision));
        emojiMap.put("💦", PublicVals.getString(R.string.PersianTranslator_emoji_sweat_drops));
        emojiMap.put("💧", PublicVals.getString(R.string.PersianTranslator_emoji_droplet));
        emojiMap.put("❤️", PublicVals.getString(R.string.PersianTranslator_emoji_heart));
        emojiMap.put("💔", PublicVals.getString(R.string.PersianTranslator_emoji_broken_heart));
        emojiMap.put("💕", PublicVals.getString(R.string.PersianTranslator_emoji_loving));
        emojiMap.put("💞", PublicVals.getString(R.string.PersianTranslator_emoji_loving2));
        emojiMap.put("💓", PublicVals.getString(R.string.PersianTranslator_emoji_loving3));
        // Reuses the love resource first given to 😍, so both emoji are spoken with the same name.
        emojiMap.put("💖", PublicVals.getString(R.string.PersianTranslator_emoji_love));
        emojiMap.put("💗", PublicVals.getString(R.string.PersianTranslator_emoji_love2));
        emojiMap.put("💘", PublicVals.getString(R.string.PersianTranslator_emoji_heart_arrow));
        emojiMap.put("💝", PublicVals.getString(R.string.PersianTranslator_emoji_love_gift));
        emojiMap.put("💟", PublicVals.getString(R.string.PersianTranslator_emoji_love3));
        emojiMap.put("🧡", PublicVals.getString(R.string.PersianTranslator_emoji_orange_heart));
        emojiMap.put("💛", PublicVals.getString(R.string.PersianTranslator_emoji_yellow_heart));
        emojiMap.put("💚", PublicVals.getString(R.string.PersianTranslator_emoji_green_heart));
        emojiMap.put("💙", PublicVals.getString(R.string.PersianTranslator_emoji_blue_heart));
        emojiMap.put("💜", PublicVals.getString(R.string.PersianTranslator_emoji_purple_heart));
        emojiMap.put("🖤", PublicVals.getString(R.string.PersianTranslator_emoji_black_heart));
        emojiMap.put("🤍", PublicVals.getString(R.string.PersianTranslator_emoji_white_heart));
        emojiMap.put("🤎", PublicVals.getString(R.string.PersianTranslator_emoji_brown_heart));
        emojiMap.put("💌", PublicVals.getString(R.string.PersianTranslator_emoji_love_letter));
        emojiMap.put("💤", PublicVals.getString(R.string.PersianTranslator_emoji_sleep));
        emojiMap.put("💢", PublicVals.getString(R.string.PersianTranslator_emoji_angry_symbol));
        emojiMap.put("💣", PublicVals.getString(R.string.PersianTranslator_emoji_bomb));
        emojiMap.put("💎", PublicVals.getString(R.string.PersianTranslator_emoji_diamond));
        emojiMap.put("🎉", PublicVals.getString(R.string.PersianTranslator_emoji_party2));
        emojiMap.put("🎊", PublicVals.getString(R.string.PersianTranslator_emoji_confetti));
        emojiMap.put("🎁", PublicVals.getString(R.string.PersianTranslator_emoji_gift));
        emojiMap.put("🎂", PublicVals.getString(R.string.PersianTranslator_emoji_birthday_cake));
        emojiMap.put("🍰", PublicVals.getString(R.string.PersianTranslator_emoji_cake));
        emojiMap.put("☕", PublicVals.getString(R.string.PersianTranslator_emoji_tea));
        emojiMap.put("🍵", PublicVals.getString(R.string.PersianTranslator_emoji_tea2));
        emojiMap.put("🍎", PublicVals.getString(R.string.PersianTranslator_emoji_red_apple));
        emojiMap.put("🍏", PublicVals.getString(R.string.PersianTranslator_emoji_green_apple));
        emojiMap.put("🍌", PublicVals.getString(R.string.PersianTranslator_emoji_banana));
        emojiMap.put("🍇", PublicVals.getString(R.string.PersianTranslator_emoji_grapes));
        emojiMap.put("🍉", PublicVals.getString(R.string.PersianTranslator_emoji_watermelon));
        emojiMap.put("🍓", PublicVals.getString(R.string.PersianTranslator_emoji_strawberry));
        emojiMap.put("🍒", PublicVals.getString(R.string.PersianTranslator_emoji_cherries));
        emojiMap.put("🍑", PublicVals.getString(R.string.PersianTranslator_emoji_peach));
        emojiMap.put("🥭", PublicVals.getString(R.string.PersianTranslator_emoji_mango));
        emojiMap.put("🍍", PublicVals.getString(R.string.PersianTranslator_emoji_pineapple));
        emojiMap.put("🥥", PublicVals.getString(R.string.PersianTranslator_emoji_coconut));
        emojiMap.put("🥝", PublicVals.getString(R.string.PersianTranslator_emoji_kiwi));
        emojiMap.put("🍅", PublicVals.getString(R.string.PersianTranslator_emoji_tomato));
        emojiMap.put("🥑", PublicVals.getString(R.string.PersianTranslator_emoji_avocado));
        emojiMap.put("🥦", PublicVals.getString(R.string.PersianTranslator_emoji_broccoli));
        emojiMap.put("🥬", PublicVals.getString(R.string.PersianTranslator_emoji_lettuce));
        emojiMap.put("🥒", PublicVals.getString(R.string.PersianTranslator_emoji_cucumber));
        emojiMap.put("🌽", PublicVals.getString(R.string.PersianTranslator_emoji_corn));
        emojiMap.put("🥕", PublicVals.getString(R.string.PersianTranslator_emoji_carrot));
        emojiMap.put("🧄", PublicVals.getString(R.string.PersianTranslator_emoji_garlic));
        emojiMap.put("🧅", PublicVals.getString(R.string.PersianTranslator_emoji_onion));
        emojiMap.put("🍄", PublicVals.getString(R.string.PersianTranslator_emoji_mushroom));
        emojiMap.put("🥔", PublicVals.getString(R.string.PersianTranslator_emoji_potato));
        emojiMap.put("🍞", PublicVals.getString(R.string.PersianTranslator_emoji_bread));
        emojiMap.put("🥖", PublicVals.getString(R.string.PersianTranslator_emoji_baguette));
        emojiMap.put("🧈", PublicVals.getString(R.string.PersianTranslator_emoji_butter));
        emojiMap.put("🧂", PublicVals.getString(R.string.PersianTranslator_emoji_salt));
        emojiMap.put("🍳", PublicVals.getString(R.string.PersianTranslator_emoji_cooking));
        emojiMap.put("🥚", PublicVals.getString(R.string.PersianTranslator_emoji_egg));
        emojiMap.put("🍼", PublicVals.getString(R.string.PersianTranslator_emoji_baby_bottle));
        emojiMap.put("☂️", PublicVals.getString(R.string.PersianTranslator_emoji_umbrella));
        emojiMap.put("🌂", PublicVals.getString(R.string.PersianTranslator_emoji_closed_umbrella));
        emojiMap.put("🌞", PublicVals.getString(R.string.PersianTranslator_emoji_sun));
        emojiMap.put("🌝", PublicVals.getString(R.string.PersianTranslator_emoji_moon));
        emojiMap.put("🌛", PublicVals.getString(R.string.PersianTranslator_emoji_moon2));
        emojiMap.put("🌜", PublicVals.getString(R.string.PersianTranslator_emoji_moon3));
        emojiMap.put("⚡", PublicVals.getString(R.string.PersianTranslator_emoji_lightning));
        emojiMap.put("☀️", PublicVals.getString(R.string.PersianTranslator_emoji_sun2));
        emojiMap.put("🌧️", PublicVals.getString(R.string.PersianTranslator_emoji_rain));
        emojiMap.put("⛈️", PublicVals.getString(R.string.PersianTranslator_emoji_thunderstorm));
        emojiMap.put("🌩️", PublicVals.getString(R.string.PersianTranslator_emoji_thunder));
        emojiMap.put("🌨️", PublicVals.getString(R.string.PersianTranslator_emoji_snow));
        emojiMap.put("❄️", PublicVals.getString(R.string.PersianTranslator_emoji_snowflake));
        emojiMap.put("☃️", PublicVals.getString(R.string.PersianTranslator_emoji_snowman));
        emojiMap.put("🌪️", PublicVals.getString(R.string.PersianTranslator_emoji_tornado));
        emojiMap.put("🌈", PublicVals.getString(R.string.PersianTranslator_emoji_rainbow));
        emojiMap.put("🌊", PublicVals.getString(R.string.PersianTranslator_emoji_wave));
        emojiMap.put("💨", PublicVals.getString(R.string.PersianTranslator_emoji_wind));
        emojiMap.put("🐶", PublicVals.getString(R.string.PersianTranslator_emoji_dog));
        emojiMap.put("🐱", PublicVals.getString(R.string.PersianTranslator_emoji_cat));
        emojiMap.put("🐭", PublicVals.getString(R.string.PersianTranslator_emoji_mouse));
        emojiMap.put("🐹", PublicVals.getString(R.string.PersianTranslator_emoji_hamster));
        emojiMap.put("🐰", PublicVals.getString(R.string.PersianTranslator_emoji_rabbit));
        emojiMap.put("🦊", PublicVals.getString(R.string.PersianTranslator_emoji_fox));
        emojiMap.put("🐻", PublicVals.getString(R.string.PersianTranslator_emoji_bear));
        emojiMap.put("🐼", PublicVals.getString(R.string.PersianTranslator_emoji_panda));
        emojiMap.put("🐨", PublicVals.getString(R.string.PersianTranslator_emoji_koala));
        emojiMap.put("🐯", PublicVals.getString(R.string.PersianTranslator_emoji_tiger));
        emojiMap.put("🦁", PublicVals.getString(R.string.PersianTranslator_emoji_lion));
        emojiMap.put("🐮", PublicVals.getString(R.string.PersianTranslator_emoji_cow));
        emojiMap.put("🐷", PublicVals.getString(R.string.PersianTranslator_emoji_pig));
        emojiMap.put("🐸", PublicVals.getString(R.string.PersianTranslator_emoji_frog));
        emojiMap.put("🐵", PublicVals.getString(R.string.PersianTranslator_emoji_monkey));
        emojiMap.put("🐔", PublicVals.getString(R.string.PersianTranslator_emoji_chicken));
        emojiMap.put("🐦", PublicVals.getString(R.string.PersianTranslator_emoji_bird));
        emojiMap.put("🐤", PublicVals.getString(R.string.PersianTranslator_emoji_baby_chick));
        emojiMap.put("🦆", PublicVals.getString(R.string.PersianTranslator_emoji_duck));
        emojiMap.put("🦅", PublicVals.getString(R.string.PersianTranslator_emoji_eagle));
        emojiMap.put("🦉", PublicVals.getString(R.string.PersianTranslator_emoji_owl));
        emojiMap.put("🐴", PublicVals.getString(R.string.PersianTranslator_emoji_horse));
        emojiMap.put("🦄", PublicVals.getString(R.string.PersianTranslator_emoji_unicorn));
        emojiMap.put("⚽", PublicVals.getString(R.string.PersianTranslator_emoji_soccer));
        emojiMap.put("🏀", PublicVals.getString(R.string.PersianTranslator_emoji_basketball));
        emojiMap.put("🏈", PublicVals.getString(R.string.PersianTranslator_emoji_football));
        emojiMap.put("⚾", PublicVals.getString(R.string.PersianTranslator_emoji_baseball));
        emojiMap.put("🎾", PublicVals.getString(R.string.PersianTranslator_emoji_tennis));
        emojiMap.put("🏐", PublicVals.getString(R.string.PersianTranslator_emoji_volleyball));
        emojiMap.put("🎯", PublicVals.getString(R.string.PersianTranslator_emoji_darts));
        emojiMap.put("🏹", PublicVals.getString(R.string.PersianTranslator_emoji_archery));
        emojiMap.put("🎣", PublicVals.getString(R.string.PersianTranslator_emoji_fishing));
        emojiMap.put("🥊", PublicVals.getString(R.string.PersianTranslator_emoji_boxing));
        emojiMap.put("🥋", PublicVals.getString(R.string.PersianTranslator_emoji_martial_arts));
        emojiMap.put("🎮", PublicVals.getString(R.string.PersianTranslator_emoji_video_game));
        emojiMap.put("🎲", PublicVals.getString(R.string.PersianTranslator_emoji_dice));
        emojiMap.put("🎸", PublicVals.getString(R.string.PersianTranslator_emoji_guitar));
        emojiMap.put("🎹", PublicVals.getString(R.string.PersianTranslator_emoji_piano));
        emojiMap.put("👋", PublicVals.getString(R.string.PersianTranslator_emoji_waving_hand));
        emojiMap.put("🤚", PublicVals.getString(R.string.PersianTranslator_emoji_raised_hand));
        emojiMap.put("✋", PublicVals.getString(R.string.PersianTranslator_emoji_hand));
        emojiMap.put("👌", PublicVals.getString(R.string.PersianTranslator_emoji_ok_hand));
        emojiMap.put("👍", PublicVals.getString(R.string.PersianTranslator_emoji_thumbs_up));
        emojiMap.put("👎", PublicVals.getString(R.string.PersianTranslator_emoji_thumbs_down));
        emojiMap.put("✌️", PublicVals.getString(R.string.PersianTranslator_emoji_victory));
        emojiMap.put("🤞", PublicVals.getString(R.string.PersianTranslator_emoji_crossed_fingers));
        emojiMap.put("🤟", PublicVals.getString(R.string.PersianTranslator_emoji_love_you_gesture));
        emojiMap.put("👊", PublicVals.getString(R.string.PersianTranslator_emoji_punch));
        emojiMap.put("👏", PublicVals.getString(R.string.PersianTranslator_emoji_clapping));
        emojiMap.put("🙌", PublicVals.getString(R.string.PersianTranslator_emoji_raised_hands));
        emojiMap.put("👐", PublicVals.getString(R.string.PersianTranslator_emoji_open_hands));
        emojiMap.put("🤲", PublicVals.getString(R.string.PersianTranslator_emoji_hands_together));
        emojiMap.put("🙏", PublicVals.getString(R.string.PersianTranslator_emoji_pray));
        emojiMap.put("💪", PublicVals.getString(R.string.PersianTranslator_emoji_muscle));
        emojiMap.put("👂", PublicVals.getString(R.string.PersianTranslator_emoji_ear));
        emojiMap.put("👃", PublicVals.getString(R.string.PersianTranslator_emoji_nose));
        emojiMap.put("👀", PublicVals.getString(R.string.PersianTranslator_emoji_eyes));
        emojiMap.put("👁️", PublicVals.getString(R.string.PersianTranslator_emoji_eye));
        emojiMap.put("👅", PublicVals.getString(R.string.PersianTranslator_emoji_tongue));
        emojiMap.put("👄", PublicVals.getString(R.string.PersianTranslator_emoji_lips));
        emojiMap.put("👓", PublicVals.getString(R.string.PersianTranslator_emoji_glasses));
        emojiMap.put("🕶️", PublicVals.getString(R.string.PersianTranslator_emoji_sunglasses));
        emojiMap.put("👔", PublicVals.getString(R.string.PersianTranslator_emoji_necktie));
        emojiMap.put("👕", PublicVals.getString(R.string.PersianTranslator_emoji_tshirt));
        emojiMap.put("👖", PublicVals.getString(R.string.PersianTranslator_emoji_jeans));
        emojiMap.put("🧥", PublicVals.getString(R.string.PersianTranslator_emoji_coat));
        emojiMap.put("👟", PublicVals.getString(R.string.PersianTranslator_emoji_sneaker));
        emojiMap.put("👠", PublicVals.getString(R.string.PersianTranslator_emoji_high_heel));
        emojiMap.put("👑", PublicVals.getString(R.string.PersianTranslator_emoji_crown));
        emojiMap.put("🎩", PublicVals.getString(R.string.PersianTranslator_emoji_top_hat));
        emojiMap.put("🧢", PublicVals.getString(R.string.PersianTranslator_emoji_hat));
        emojiMap.put("🎓", PublicVals.getString(R.string.PersianTranslator_emoji_graduation_cap));
        emojiMap.put("🏠", PublicVals.getString(R.string.PersianTranslator_emoji_house));
        emojiMap.put("🏢", PublicVals.getString(R.string.PersianTranslator_emoji_office_building));
        emojiMap.put("🏫", PublicVals.getString(R.string.PersianTranslator_emoji_school));
        emojiMap.put("🏥", PublicVals.getString(R.string.PersianTranslator_emoji_hospital));
        emojiMap.put("🏦", PublicVals.getString(R.string.PersianTranslator_emoji_bank));
        emojiMap.put("🏨", PublicVals.getString(R.string.PersianTranslator_emoji_hotel));
        emojiMap.put("🏪", PublicVals.getString(R.string.PersianTranslator_emoji_convenience_store));
        emojiMap.put("🏰", PublicVals.getString(R.string.PersianTranslator_emoji_castle));
        emojiMap.put("⛪", PublicVals.getString(R.string.PersianTranslator_emoji_church));
        emojiMap.put("🕌", PublicVals.getString(R.string.PersianTranslator_emoji_mosque));
        emojiMap.put("🕍", PublicVals.getString(R.string.PersianTranslator_emoji_synagogue));
        emojiMap.put("🗼", PublicVals.getString(R.string.PersianTranslator_emoji_tokyo_tower));
        emojiMap.put("🗽", PublicVals.getString(R.string.PersianTranslator_emoji_statue_of_liberty));
        emojiMap.put("⏰", PublicVals.getString(R.string.PersianTranslator_emoji_alarm_clock));
        emojiMap.put("📱", PublicVals.getString(R.string.PersianTranslator_emoji_mobile_phone));
        emojiMap.put("💻", PublicVals.getString(R.string.PersianTranslator_emoji_laptop));
        emojiMap.put("🖥️", PublicVals.getString(R.string.PersianTranslator_emoji_computer));
        emojiMap.put("💰", PublicVals.getString(R.string.PersianTranslator_emoji_money_bag));
        emojiMap.put("💳", PublicVals.getString(R.string.PersianTranslator_emoji_credit_card));
        emojiMap.put("📖", PublicVals.getString(R.string.PersianTranslator_emoji_open_book));
        emojiMap.put("📚", PublicVals.getString(R.string.PersianTranslator_emoji_books));
        emojiMap.put("✏️", PublicVals.getString(R.string.PersianTranslator_emoji_pencil));
        emojiMap.put("✉️", PublicVals.getString(R.string.PersianTranslator_emoji_envelope));
        emojiMap.put("🔒", PublicVals.getString(R.string.PersianTranslator_emoji_lock));
        emojiMap.put("🔑", PublicVals.getString(R.string.PersianTranslator_emoji_key));
        emojiMap.put("🔦", PublicVals.getString(R.string.PersianTranslator_emoji_flashlight));
        emojiMap.put("🔋", PublicVals.getString(R.string.PersianTranslator_emoji_battery));
        emojiMap.put("🛒", PublicVals.getString(R.string.PersianTranslator_emoji_shopping_cart));
        emojiMap.put("🚽", PublicVals.getString(R.string.PersianTranslator_emoji_toilet));
        emojiMap.put("🚿", PublicVals.getString(R.string.PersianTranslator_emoji_shower));
        emojiMap.put("🌹", PublicVals.getString(R.string.PersianTranslator_emoji_rose));
        emojiMap.put("🌸", PublicVals.getString(R.string.PersianTranslator_emoji_blossom));
        emojiMap.put("🌺", PublicVals.getString(R.string.PersianTranslator_emoji_hibiscus));
        emojiMap.put("🌻", PublicVals.getString(R.string.PersianTranslator_emoji_sunflower));
        emojiMap.put("🌼", PublicVals.getString(R.string.PersianTranslator_emoji_flower));
        emojiMap.put("🌷", PublicVals.getString(R.string.PersianTranslator_emoji_tulip));
        emojiMap.put("🍀", PublicVals.getString(R.string.PersianTranslator_emoji_four_leaf_clover));
        emojiMap.put("☘️", PublicVals.getString(R.string.PersianTranslator_emoji_shamrock));
        emojiMap.put("🌲", PublicVals.getString(R.string.PersianTranslator_emoji_evergreen_tree));
        emojiMap.put("🌳", PublicVals.getString(R.string.PersianTranslator_emoji_deciduous_tree));
        emojiMap.put("🍕", PublicVals.getString(R.string.PersianTranslator_emoji_pizza));
        emojiMap.put("🍔", PublicVals.getString(R.string.PersianTranslator_emoji_hamburger));
        emojiMap.put("🍟", PublicVals.getString(R.string.PersianTranslator_emoji_fries));
        emojiMap.put("🌭", PublicVals.getString(R.string.PersianTranslator_emoji_hotdog));
        emojiMap.put("🥪", PublicVals.getString(R.string.PersianTranslator_emoji_sandwich));
        emojiMap.put("🌮", PublicVals.getString(R.string.PersianTranslator_emoji_taco));
        emojiMap.put("🌯", PublicVals.getString(R.string.PersianTranslator_emoji_burrito));
        emojiMap.put("🥗", PublicVals.getString(R.string.PersianTranslator_emoji_salad));
        emojiMap.put("🍜", PublicVals.getString(R.string.PersianTranslator_emoji_noodles));
        emojiMap.put("🍣", PublicVals.getString(R.string.PersianTranslator_emoji_sushi));
        emojiMap.put("🍦", PublicVals.getString(R.string.PersianTranslator_emoji_icecream));
        emojiMap.put("🍨", PublicVals.getString(R.string.PersianTranslator_emoji_ice_cream));
        emojiMap.put("🍩", PublicVals.getString(R.string.PersianTranslator_emoji_doughnut));
        emojiMap.put("🍪", PublicVals.getString(R.string.PersianTranslator_emoji_cookie));
        // 🎂 was put earlier with birthday_cake; this put replaces that name with birthday_cake2.
        emojiMap.put("🎂", PublicVals.getString(R.string.PersianTranslator_emoji_birthday_cake2));
        emojiMap.put("🍫", PublicVals.getString(R.string.PersianTranslator_emoji_chocolate));
        emojiMap.put("🍬", PublicVals.getString(R.string.PersianTranslator_emoji_candy));
        emojiMap.put("🍭", PublicVals.getString(R.string.PersianTranslator_emoji_lollipop));
        emojiMap.put("🥛", PublicVals.getString(R.string.PersianTranslator_emoji_milk));
        emojiMap.put("🍷", PublicVals.getString(R.string.PersianTranslator_emoji_wine));
        emojiMap.put("🍺", PublicVals.getString(R.string.PersianTranslator_emoji_beer));
        emojiMap.put("🥂", PublicVals.getString(R.string.PersianTranslator_emoji_toast));
        // The zodiac signs are single chars in the Basic Multilingual Plane (length 1), so they
        // end up among the last alternatives of the pattern.
        emojiMap.put("♈", PublicVals.getString(R.string.PersianTranslator_emoji_aries));
        emojiMap.put("♉", PublicVals.getString(R.string.PersianTranslator_emoji_taurus));
        emojiMap.put("♊", PublicVals.getString(R.string.PersianTranslator_emoji_gemini));
        emojiMap.put("♋", PublicVals.getString(R.string.PersianTranslator_emoji_cancer));
        emojiMap.put("♌", PublicVals.getString(R.string.PersianTranslator_emoji_leo));
        emojiMap.put("♍", PublicVals.getString(R.string.PersianTranslator_emoji_virgo));
        emojiMap.put("♎", PublicVals.getString(R.string.PersianTranslator_emoji_libra));
        emojiMap.put("♏", PublicVals.getString(R.string.PersianTranslator_emoji_scorpio));
        emojiMap.put("♐", PublicVals.getString(R.string.PersianTranslator_emoji_sagittarius));
        emojiMap.put("♑", PublicVals.getString(R.string.PersianTranslator_emoji_capricorn));
        emojiMap.put("♒", PublicVals.getString(R.string.PersianTranslator_emoji_aquarius));
        emojiMap.put("♓", PublicVals.getString(R.string.PersianTranslator_emoji_pisces));


        // ساخت الگوی رجکس برای تشخیص ایموجی‌ها
        StringBuilder builder = new StringBuilder();
        // A key set cannot be sorted, so the keys are copied into a list; the map is complete at
        // this point.
        ArrayList<String> emojiKeys = new ArrayList<>(emojiMap.keySet());
        // Sorts by char count, longest first, so a 5-char joined sequence precedes its 2-char
        // parts. Keys of equal length are distinct, so neither can be a prefix of the other, and
        // their relative order changes no match.
        emojiKeys.sort((a, b) -> Integer.compare(b.length(), a.length()));
        for (String emoji : emojiKeys) {
            // The separator goes before every key except the first, so the alternation has no
            // leading bar.
            if (builder.length() > 0) {
                builder.append("|");
            }
            // Pattern.quote wraps the key in \Q...\E, so the key is matched literally whatever
            // chars it contains.
            builder.append(Pattern.quote(emoji));
        }
        // Compiled once and shared; each call to convertEmojisToPersian makes its own Matcher from
        // it.
        emojiPattern = Pattern.compile(builder.toString());

    }

    /**
     * Main entry: each stage takes the output of the one before it, in this order. Null or blank
     * input returns "" rather than null.
     */
    public static String RepStr(String input) {
        // A string of spaces only counts as blank here, because of trim.
        if (input == null || input.trim().isEmpty()) {
            return "";
        }
        // Zero-width non-joiners (U+200C) become spaces before normalize runs, so the two parts of
        // a joined word are separated, and a double space this creates can still be collapsed by
        // normalize.
        String output = input.replaceAll("\u200C", " ");
        // Runs before normalize because its Arabic keys are written with Arabic kaf (U+0643). Once
        // normalize turns that letter into keheh, كسرة and تنوين الكسر could no longer match.
        output = convertArabicDiacriticsToPersian(output);
        output = normalize(output);
        // Runs after normalize, so the spaces it puts in place of control chars are neither
        // collapsed nor trimmed.
        output = removeInvisibleChars(output);
        // LanguageUtils and WordTranslator receive text already free of bidi controls and Arabic
        // letter variants, with punctuation still raw and not yet turned into names.
        output = LanguageUtils.cleanRepeatedPunctuation(output);
        output = WordTranslator.translate(output);
        // The punctuation mode is read from PublicVals on every call, so a changed setting applies
        // from the next text on.
        output = processPunctuation(output, PublicVals.getPunctuationState());

        // Emoji conversion comes after processPunctuation, so the ", " it appends after each emoji
        // name is never turned into a spoken punctuation name. Emoji pass through
        // processPunctuation untouched because they fall into its default branch.
        if(PublicVals.getSettings().getSayEmoji()) {
            output = convertEmojisToPersian(output);
        }

        // With sayEmoji off, emoji stay in the result as the chars copied through by
        // processPunctuation.
        return output;
    }

    /**
     * Replaces each double space with one in a single non-overlapping pass, so three spaces become
     * two. It maps Arabic yeh (U+064A) and yeh barree (U+06D2) to Persian yeh (U+06CC), maps
     * Arabic kaf (U+0643) to keheh (U+06A9), then trims.
     */
    private static String normalize(String str) {
        // حذف فاصله‌های اضافی و تبدیل حروف عربی به فارسی
        return str.replace("  ", " ")
                .replace("ي", "ی")
                .replace("ك", "ک")
                .replace("ے", "ی")
                .trim();
    }
    /**
     * Independent of RepStr: lowercases the text and replaces whole-word dictionary keys with
     * their Persian values, longest key first. Example: "New message from WhatsApp" becomes "new
     * message from whatsapp"; new message (11) is replaced before message (7) could split it, then
     * from, then whatsapp, giving three Persian parts still joined by the original spaces.
     */
    public static String formatNotification(String text) {

        // Only null and "" get the default notification string; text of spaces only passes through
        // and comes back as "" after the final trim.
        if(text == null || text.isEmpty())
            return PublicVals.getString(R.string.PersianTranslator_notification);

        // Lowercased so it can meet the all-lowercase keys; any English left untranslated is
        // returned in lowercase too.
        String persianText = text.toLowerCase();
        // The entries are copied and sorted again on every call; DICTIONARY itself is never
        // reordered.
        ArrayList<Map.Entry<String, String>> sortedDictionary = new ArrayList<>(DICTIONARY.entrySet());
        sortedDictionary.sort(PersianTranslator::compareKeyLengthDescending); // مرتب‌سازی کلیدها از بلندترین به کوتاهترین

        // Each key makes its own replaceAll pass over the result of the previous passes.
        // Pattern.quote makes the dots in package keys literal, and the \b on both sides lets in
        // match the word in but not the start of instagram. Longer phrases are already Persian by
        // the time short keys run, so short keys only ever see the English words that remain.
        for (Map.Entry<String, String> entry : sortedDictionary) {
            String englishWord = entry.getKey();
            String persianWord = entry.getValue();
            // `\b` تضمین می‌کند فقط کلمات کامل جایگزین شوند
            persianText = persianText.replaceAll("\\b" + Pattern.quote(englishWord) + "\\b", persianWord);
        }

        // Only outer whitespace is trimmed; the spacing between words stays as given.
        return persianText.trim();
    }
    // روش استاندارد برای مقایسه کلیدهای دو آیتم
    public static int compareKeyLengthDescending(Map.Entry<String, String> a, Map.Entry<String, String> b) {
        // Public comparator with the shape of Comparator<Map.Entry<String,String>>, used as a
        // method reference by formatNotification; it only forwards to compareEntryKeyLengths.
        return compareEntryKeyLengths(a, b);
    }

    /**
     * Compares b's key length with a's, reversing the natural order so longer keys come first.
     * Equal lengths give 0, and List.sort is stable, so ties keep the order in which they were
     * copied from the HashMap.
     */
    private static int compareEntryKeyLengths(Map.Entry<String, String> a, Map.Entry<String, String> b) {
        return Integer.compare(b.getKey().length(), a.getKey().length());
    }
    /**
     * Walks the text one char at a time, copying ordinary chars and replacing each recognised
     * symbol according to mode (see the PUNCTUATION_ constants). Example in MOST mode: "Hi!"
     * builds "Hi" + exclamation name + " ! ", and the final trim leaves it ending in "!".
     */
    public static String processPunctuation(String input, int mode) {
        // Null or empty input is returned unchanged, so null stays null here, unlike in RepStr.
        if (input == null || input.isEmpty()) {
            return input;
        }

        StringBuilder result = new StringBuilder();
        // Tracks straight double quotes. It lives only for this call, so an unpaired quote never
        // carries into the next text.
        boolean inQuote = false;

        for (int j = 0; j < input.length(); j++) {
            char c = input.charAt(j);
            // Lookahead for the hyphen rule. At the end of the text it is 0, which never equals '
            // ', so a hyphen ending the text right after a letter counts as a hyphen.
            char nextC = (j + 1 < input.length()) ? input.charAt(j + 1) : 0;
            String p = null;
            // Decides whether the symbol itself is written after its name. It starts true, so
            // symbols whose case leaves it alone (. , ? ! ; : # % * and the Arabic comma and
            // question mark) keep their char in every named mode.
            boolean breath = true;

            // استفاده از سوئیچ برای اختصاص پرچم و رشته تلفظ
            switch (c) {
                case '.': p = PublicVals.getString(R.string.PersianTranslator_punct_dot); break;
                case ',': p = PublicVals.getString(R.string.PersianTranslator_punct_comma); break;
                case '?': p = PublicVals.getString(R.string.PersianTranslator_punct_question); break;
                case '!': p = PublicVals.getString(R.string.PersianTranslator_punct_exclamation); break;
                case ';': p = PublicVals.getString(R.string.PersianTranslator_punct_semicolon); break;
                case ':': p = PublicVals.getString(R.string.PersianTranslator_punct_colon); break;
                case '-':
                    // A hyphen right after a letter or digit and not followed by a space, as in
                    // "e-mail", gets the hyphen name. One at the start or after a non-letter, as
                    // in "a - b", gets the dash name.
                    p = (j > 0 && Character.isLetterOrDigit(input.charAt(j-1)) && nextC != ' ') ? PublicVals.getString(R.string.PersianTranslator_punct_hyphen) : PublicVals.getString(R.string.PersianTranslator_punct_dash);
                    breath = (mode <= PUNCTUATION_ALL);
                    break;
                // From here on most symbols keep their char only at ALL; at MOST and SOME only
                // their name and a space are written.
                case '_': p = PublicVals.getString(R.string.PersianTranslator_punct_underscore); breath = (mode <= PUNCTUATION_ALL); break;
                case '~': p = PublicVals.getString(R.string.PersianTranslator_punct_tilde); breath = (mode <= PUNCTUATION_ALL); break;
                case '@': p = PublicVals.getString(R.string.PersianTranslator_punct_at); breath = (mode <= PUNCTUATION_ALL); break;
                case '#': p = PublicVals.getString(R.string.PersianTranslator_punct_hash); break;
                case '%': p = PublicVals.getString(R.string.PersianTranslator_punct_percent); break;
                case '*': p = PublicVals.getString(R.string.PersianTranslator_punct_asterisk); break;
                case '&': p = PublicVals.getString(R.string.PersianTranslator_punct_ampersand); breath = (mode <= PUNCTUATION_ALL); break;
                case '=': p = PublicVals.getString(R.string.PersianTranslator_punct_equals); breath = (mode <= PUNCTUATION_ALL); break;
                case '+': p = PublicVals.getString(R.string.PersianTranslator_punct_plus); breath = (mode <= PUNCTUATION_ALL); break;
                case '/': p = PublicVals.getString(R.string.PersianTranslator_punct_slash); breath = (mode <= PUNCTUATION_ALL); break;
                case '\\': p = PublicVals.getString(R.string.PersianTranslator_punct_backslash); breath = (mode <= PUNCTUATION_ALL); break;
                case '<': p = PublicVals.getString(R.string.PersianTranslator_punct_less_than); breath = (mode <= PUNCTUATION_ALL); break;
                case '>': p = PublicVals.getString(R.string.PersianTranslator_punct_greater_than); breath = (mode <= PUNCTUATION_ALL); break;
                case '|': p = PublicVals.getString(R.string.PersianTranslator_punct_vertical_bar); breath = (mode <= PUNCTUATION_ALL); break;
                // The em dash (U+2014) and en dash (U+2013) get names of their own; the en dash
                // uses the minus resource.
                case '\u2014': p = PublicVals.getString(R.string.PersianTranslator_punct_emdash); breath = (mode <= PUNCTUATION_ALL); break;
                case '\u2013': p = PublicVals.getString(R.string.PersianTranslator_punct_minus); breath = (mode <= PUNCTUATION_ALL); break;
                // The Arabic comma (U+060C) and question mark (U+061F) reuse the names of , and ?,
                // and like them keep breath true.
                case '\u060C': p = PublicVals.getString(R.string.PersianTranslator_punct_comma); break;
                case '\u061F': p = PublicVals.getString(R.string.PersianTranslator_punct_question); break;
                // Guillemets keep their char at ALL and MOST, while brackets and parentheses keep
                // theirs only at ALL.
                case '\u00AB': p = PublicVals.getString(R.string.PersianTranslator_punct_quote_open); breath = (mode <= PUNCTUATION_MOST); break;
                case '\u00BB': p = PublicVals.getString(R.string.PersianTranslator_punct_quote_close); breath = (mode <= PUNCTUATION_MOST); break;
                case '(': p = PublicVals.getString(R.string.PersianTranslator_punct_parenthesis_open); breath = (mode <= PUNCTUATION_ALL); break;
                case ')': p = PublicVals.getString(R.string.PersianTranslator_punct_parenthesis_close); breath = (mode <= PUNCTUATION_ALL); break;
                case '[': p = PublicVals.getString(R.string.PersianTranslator_punct_bracket_open); breath = (mode <= PUNCTUATION_ALL); break;
                case ']': p = PublicVals.getString(R.string.PersianTranslator_punct_bracket_close); breath = (mode <= PUNCTUATION_ALL); break;
                // Straight double quotes alternate between the open and close names: the first one
                // in the text reads as opening, the second as closing, and so on. They follow the
                // same MOST threshold as guillemets. The toggle also runs in NONE mode, where it
                // has no effect on the output.
                case '"':
                    inQuote = !inQuote;
                    p = inQuote ? PublicVals.getString(R.string.PersianTranslator_punct_quote_open) : PublicVals.getString(R.string.PersianTranslator_punct_quote_close);
                    breath = (mode <= PUNCTUATION_MOST);
                    break;
                default:
                    // Any other char, including letters, digits, spaces and both halves of a
                    // surrogate pair, is copied as is and the mode switch is skipped. That is how
                    // emoji reach convertEmojisToPersian intact.
                    result.append(c);
                    continue;
            }

            // منطق سوئیچ برای ذخیره یا نادیده گرفتن کاراکتر
            switch (mode) {
                // NONE ignores p. The listed sentence marks are written bare, with no spaces
                // added, and every other recognised symbol becomes one space so that the words it
                // joined stay apart, e.g. "a/b" becomes "a b".
                case PUNCTUATION_NONE:
                    switch (c) {
                        case '.':
                        case '?': case '\u061F':
                        case '!':
                        case ',': case '\u060C':
                        case ':':
                        case '%':
                            result.append(c);
                            break;

                        default:
                            result.append(" ");
                            break;
                    }
                    break;

                default:
                    // Every other mode value writes the name, then either the char with a space on
                    // each side or just one space, depending on breath.
                    result.append(p != null ? p : "");
                    // Each name starts with a space, so it stays a word of its own: in ALL mode
                    // "a,b" becomes "a" + " ویرگول" + " , " + "b".
                    if (breath) {
                        result.append(" ").append(c).append(" ");
                    } else {
                        // Without breath the char itself is dropped, and this space keeps the name
                        // apart from the next word.
                        result.append(" ");
                    }
                    break;
            }
        }
        // Trimming drops the spaces added around a symbol that sits at either end of the text.
        return result.toString().trim();
    }

    /**
     * Scans with the shared emojiPattern and rewrites each match as the prefix name, a space, the
     * emoji's name and ", ". Text between matches is copied by appendReplacement and the rest by
     * appendTail. Example: "ok👍" becomes "ok" + prefix + " " + thumbs_up name + ", ".
     */
    private static String convertEmojisToPersian(String text) {
        // Null and empty text are returned as given.
        if (text == null || text.isEmpty()) {
            return text;
        }

        // Each call builds its own Matcher and buffer; the compiled pattern is only read.
        Matcher matcher = emojiPattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String emoji = matcher.group();
            // Every match is the exact text of one key, because the pattern is built from quoted
            // keys, so this lookup finds an entry.
            String replacement = emojiMap.get(emoji);
            // appendReplacement reads $ and \ in the replacement text as group references and
            // escapes, so any such chars in these resource names are interpreted that way rather
            // than copied.
            matcher.appendReplacement(sb, PublicVals.getString(R.string.PersianTranslator_emoji_prefix) + " " + replacement + ", ");
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Replaces each bidirectional control char and byte-order mark with a space rather than
     * deleting it, so words separated only by such a mark stay apart. The pattern is compiled on
     * every call, and RepStr only reaches it with non-null text.
     */
    public static String removeInvisibleChars(String input) {
        // کاراکترهای کنترلی زبان، جهت متن، تراکت‌ها و موارد مشابه
        String pattern = "[\\u2066-\\u2069\\u200E-\\u200F\\u061C\\u202A-\\u202E\\ufeff]";
        // The set covers the isolates U+2066–U+2069, the marks U+200E–U+200F and U+061C, the
        // embeddings and overrides U+202A–U+202E, and U+FEFF. U+200C and U+200D are outside it:
        // RepStr handles U+200C itself, and U+200D is left alone, which keeps joined emoji
        // sequences whole.
        return Pattern.compile(pattern).matcher(input).replaceAll(" ");
    }

    // نام حرکات عربی به فارسی
    public static String convertArabicDiacriticsToPersian(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        // Replaces the Arabic names of kasra, damma and fatha and the three tanwin forms with
        // Persian resource names, each as a plain substring anywhere in the text. None of the
        // three single names occurs inside a tanwin phrase, so the order of these six calls does
        // not change the result.
        return text.replace("كسرة", PublicVals.getString(R.string.PersianTranslator_diacritic_kasre))
                .replace("ضمة", PublicVals.getString(R.string.PersianTranslator_diacritic_zamme))
                .replace("فتحة", PublicVals.getString(R.string.PersianTranslator_diacritic_fathe))
                .replace("تنوين الفتح", PublicVals.getString(R.string.PersianTranslator_diacritic_tanvin_fath))
                .replace("تنوين الضم", PublicVals.getString(R.string.PersianTranslator_diacritic_tanvin_zamm))
                .replace("تنوين الكسر", PublicVals.getString(R.string.PersianTranslator_diacritic_tanvin_kasr));
    }
}
