/*
 * A Producer whose result depends on the kind fixed at construction. Kind 0 looks up three private
 * InputMethodManager fields by reflection. Kind 1 returns a random int. Any other kind builds a
 * map from each CharDirectionality value to its entry. RANDOM_INT and DIRECTIONALITY_BY_VALUE are
 * shared instances for kinds 1 and 2, and nothing is cached between calls.
 */
package app.camera.bridge;

import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.text.CharDirectionality;

import app.collections.CollectionHelpers;
import app.functions.Producer;
import app.lambdas.BaseLambda;
import app.random.RandomSource;

public final class DefaultSuppliers extends BaseLambda implements Producer {

    public static final DefaultSuppliers RANDOM_INT = new DefaultSuppliers(1);

    public static final DefaultSuppliers DIRECTIONALITY_BY_VALUE = new DefaultSuppliers(2);

    public final int kind;

    public DefaultSuppliers(int kind) {
        super(0);
        this.kind = kind;
    }

    @Override
    public final Object produce() {
        switch (this.kind) {
            case 0:
                InputMethodFieldHolder holder;
                try {
                    // All three lookups must succeed, because the first missing field jumps to the
                    // catch. Callers therefore get either a holder built from all three fields or
                    // UNAVAILABLE.
                    Field declaredField = InputMethodManager.class.getDeclaredField("mServedView");
                    declaredField.setAccessible(true);
                    Field declaredField2 = InputMethodManager.class.getDeclaredField("mNextServedView");
                    declaredField2.setAccessible(true);
                    Field declaredField3 = InputMethodManager.class.getDeclaredField("mH");
                    declaredField3.setAccessible(true);
                    holder = new InputMethodFieldHolder(declaredField3, declaredField, declaredField2);
                } catch (NoSuchFieldException ignored) {
                    holder = InputMethodFieldHolder.UNAVAILABLE;
                }
                return holder;
            case 1:
                // The bound 2147418112 is Integer.MAX_VALUE minus 65535, so the largest draw,
                // 2147418111, plus 65536 lands exactly on Integer.MAX_VALUE without overflowing.
                RandomSource.DEFAULT.getClass();
                // Random value in [65536, Integer.MAX_VALUE].
                return RandomSource.holder.get().nextInt(2147418112) + 65536;
            default:
                Iterable entries = CharDirectionality.getEntries();
                int capacity = com.google.android.gms.internal.mlkit_vision_face_bundled.g0_2.e(CollectionHelpers.sizeOrDefault(entries));
                if (capacity < 16) {
                    capacity = 16;
                }
                Map linkedHashMap = new LinkedHashMap<>(capacity);
                // Entries go in in getEntries order, which the LinkedHashMap keeps; an entry whose
                // value matches an earlier one would replace it under the same key.
                for (Object entry : entries) {
                    linkedHashMap.put(((CharDirectionality) entry).getValue(), entry);
                }
                return linkedHashMap;
        }
    }
}
