/*
 * Copies producer events into one shared ImagePerfData, timed by a MonotonicClock. A start fills
 * in the start time. Each finish, success or failure, fills in the end time along with the
 * context, name and prefetch flag, and a success also stores the image. Because every producer
 * writes to the same object, each event overwrites what the previous one left.
 */
package zentadex;

import perf.ImagePerfData;
import listener.BaseProducerListener;
import com.facebook.imagepipeline.producers.ProducerContext;
import com.facebook.common.time.MonotonicClock;

public class ProducerPerfRecorder extends BaseProducerListener {
    private final ImagePerfData perfData;
    private final MonotonicClock clock;

    public ProducerPerfRecorder(MonotonicClock clock, ImagePerfData perfData) {
        this.clock = clock;
        this.perfData = perfData;
    }

    @Override
    public void onProducerStart(ProducerContext producerContext, String producerName, boolean prefetch) {
        perfData.setStartTime(clock.now());
        perfData.setProducerContext(producerContext);
        perfData.setProducerName(producerName);
        perfData.setPrefetch(prefetch);
    }

    @Override
    public void onProducerFinishWithFailure(ProducerContext producerContext, String producerName, Throwable throwable, boolean prefetch) {
        perfData.setEndTime(clock.now());
        perfData.setProducerContext(producerContext);
        perfData.setProducerName(producerName);
        perfData.setPrefetch(prefetch);
    }

    @Override
    public void onProducerFinishWithSuccess(ProducerContext producerContext, Object image, String producerName, boolean prefetch) {
        perfData.setEndTime(clock.now());
        perfData.setProducerContext(producerContext);
        perfData.setImage(image);
        perfData.setProducerName(producerName);
        perfData.setPrefetch(prefetch);
    }

    @Override
    public void onUltimateProducerReached(String producerName) {
        // Only the end time and the name change here; the context and prefetch flag keep the
        // values from the last event.
        perfData.setEndTime(clock.now());
        perfData.setProducerName(producerName);
    }
}
