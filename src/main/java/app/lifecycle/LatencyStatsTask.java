/*
 * Turns the latency samples gathered for one event key into summary log events, one per sample
 * key. run takes the owner's pending TimingBucket for eventKey and, for each key, sorts a copy of
 * its samples. From that copy it derives a mean and five percentiles, tags the event with the
 * model type from the config's DetectorOptions, and passes it to owner.log. With no bucket
 * pending, run does nothing.
 */
package app.lifecycle;

import androidx.appcompat.widget.c0_2;
import androidx.camera.camera2.internal.p1_2;
import app.config.ConfigHolder;
import app.detector.DetectorOptions;
import com.google.android.gms.internal.mlkit_vision_face.zzkr;
import com.google.android.gms.internal.mlkit_vision_face.zzkt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.RandomAccess;

public class LatencyStatsTask implements Runnable {

    public final MetricsLogger owner;
    public final zzkt eventKey;
    public final ConfigHolder config;

    public LatencyStatsTask(MetricsLogger owner, zzkt eventKey, ConfigHolder config) {
        this.owner = owner;
        this.eventKey = eventKey;
        this.config = config;
    }

    @Override
    public void run() {
        HashMap<zzkt, TimingBucket> pending = owner.pending;
        zzkt key = eventKey;
        TimingBucket samples = pending.get(key);
        if (samples != null) {
            for (Object obj : samples.keys()) {
                Collection collection = (Collection) samples.samplesByKey.get(obj);
                if (collection == null) {
                    // A key with no stored list gets an empty list of initial capacity 3 instead
                    // of null, so the wrapping below always has a list.
                    collection = new ArrayList(3);
                }
                List list = (List) collection;
                // Copy the samples through a view bound to their key.
                Collection wrapped = list instanceof RandomAccess
                        ? new RandomAccessWrappedList(samples, obj, list, null)
                        : new WrappedList(samples, obj, list, null);
                // The samples are copied into a new ArrayList, so the sort below reorders only the
                // copy, never the stored list.
                ArrayList<Long> arrayList = new ArrayList<>(wrapped);

                Collections.sort(arrayList);
                c0_2 statsBuilder = new c0_2(4, 0);
                long total = 0L;
                for (long sample : arrayList) {
                    total += sample;
                }
                // Integer division truncates the mean: samples 10, 20 and 40 total 70 and give a
                // mean of 23.
                long mean = total / (long) arrayList.size();
                // Masking with Long.MAX_VALUE clears the sign bit: non-negative values pass
                // through unchanged, while -1 would become Long.MAX_VALUE.
                statsBuilder.d = Long.valueOf(mean & Long.MAX_VALUE);
                // The five percentiles, from 100 down to 0, are read from the sorted copy and
                // masked the same way.
                statsBuilder.b = Long.valueOf(MetricsLogger.percentile(arrayList, 100.0d) & Long.MAX_VALUE);
                statsBuilder.g = Long.valueOf(MetricsLogger.percentile(arrayList, 75.0d) & Long.MAX_VALUE);
                statsBuilder.f_3 = Long.valueOf(MetricsLogger.percentile(arrayList, 50.0d) & Long.MAX_VALUE);
                statsBuilder.e = Long.valueOf(MetricsLogger.percentile(arrayList, 25.0d) & Long.MAX_VALUE);
                statsBuilder.c = Long.valueOf(MetricsLogger.percentile(arrayList, 0.0d) & Long.MAX_VALUE);
                LatencyStats stats = new LatencyStats(statsBuilder);
                int size = arrayList.size();

                // config.options must be a DetectorOptions, and its useThickModel flag decides
                // whether the event is tagged as thick or thin.
                DetectorOptions options = (DetectorOptions) config.options;
                // Each sample key must be an EventKey, or the cast throws ClassCastException.
                EventKey sampleKey = (EventKey) obj;
                c0_2 eventBuilder = new c0_2(6, 0);
                eventBuilder.d = options.useThickModel ? zzkr.TYPE_THICK : zzkr.TYPE_THIN;

                LatencyDetails details = new LatencyDetails();

                Integer newSize = Integer.valueOf(size);
                int nsVal = newSize.intValue();

                // A list size is never negative, so this mask leaves the count unchanged.
                details.count = Integer.valueOf(nsVal & Integer.MAX_VALUE);
                details.key = sampleKey;
                details.stats = stats;
                eventBuilder.g = new LatencyEvent(details);
                // Every event is logged under the outer eventKey, with a fresh timestamp from
                // owner.now() for each sample key.
                owner.log(new p1_2(eventBuilder, 0), key, owner.now());
            }
            // The bucket is removed only after all its keys are logged, so a repeat run for the
            // same key finds nothing.
            owner.pending.remove(key);
        }
    }
}
