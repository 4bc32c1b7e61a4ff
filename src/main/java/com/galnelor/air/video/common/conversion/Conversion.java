/*
 * Abstract base for one conversion job: it adds start, pause, resume, stop and kill controls to
 * the progress view of ConversionInfo, plus a callback that reports when the job is done.
 */
package com.galnelor.air.video.common.conversion;

import java.io.Serializable;

public abstract class Conversion extends ConversionInfo implements Serializable {

        public static interface ConversionDoneCallback
        {
                void onConversionDone();
        }

        public abstract void start();

        public abstract void pause();

        public abstract void resume();

        public abstract void stop(boolean keep);

        public abstract void kill();

        public abstract void setConversionDoneCallback(ConversionDoneCallback conversionDoneCallback);

}
