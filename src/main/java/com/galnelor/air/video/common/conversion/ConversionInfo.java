/*
 * Read-only view of a conversion's progress: input and output paths, percent done, an optional
 * ETA, a pause flag and a three-step state.
 */
package com.galnelor.air.video.common.conversion;

public abstract class ConversionInfo {


        public static enum State {
                PENDING,
                STARTED,
                FINISHED
        }

        public abstract String getInputPath();

        public abstract String getOutputPath();

        public abstract float getPercentDone();

        public abstract Integer getEta();

        public abstract boolean isPaused();

        public abstract State getState();

}
