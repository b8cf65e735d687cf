// Stand-in for com.google.android.gms.location.CurrentLocationRequest of Play services location,
// which needs Play services at run time (not there off a phone).
package com.google.android.gms.location;

/**
 * Builds an immutable request holding only a priority and a maximum fix age, defaulting to
 * balanced power and 60000 ms; Play services' class carries further settings, such as a duration,
 * that this stub lacks.
 */
public final class CurrentLocationRequest {
    private final int priority;
    private final long maxUpdateAgeMillis;

    private CurrentLocationRequest(int priority, long maxUpdateAgeMillis) {
        this.priority = priority;
        this.maxUpdateAgeMillis = maxUpdateAgeMillis;
    }

    public int getPriority() {
        return priority;
    }

    public long getMaxUpdateAgeMillis() {
        return maxUpdateAgeMillis;
    }

    public static final class Builder {
        private int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        private long maxUpdateAgeMillis = 60000;

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) {
            this.maxUpdateAgeMillis = maxUpdateAgeMillis;
            return this;
        }

        public CurrentLocationRequest build() {
            return new CurrentLocationRequest(priority, maxUpdateAgeMillis);
        }
    }
}
