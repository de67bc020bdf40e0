/*
 * Turns image controller callbacks into ImagePerfData records and hands them to an ImagePerfSink
 * under numeric action ids. Primary ids are 0 on submit, 2 on an intermediate image, 3 on the
 * final image, 4 on release and 5 on failure. Secondary ids are 1 after a submit and 2 after a
 * failure or release. The record is either the shared one passed in or a new one per callback, as
 * the fresh-data supplier decides. While the enabled supplier returns true, dispatch is posted to
 * a background handler thread; otherwise the sink is called on the calling thread.
 */
package zentadex;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import perf.ImagePerfData;
import perf.ImagePerfSink;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.common.internal.Preconditions;
import com.facebook.common.internal.Supplier;
import com.facebook.common.time.MonotonicClock;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.fresco.ui.common.ControllerListener2.Extras;

import java.io.Closeable;

public class ZentaDexControllerListener extends BaseControllerListener implements Closeable {

  private final ImagePerfData mPerfData;
  private final MonotonicClock mClock;
  private final ImagePerfSink mReporter;
  /**
   * Static, so the first instance to start the thread fixes the handler, and the reporter it
   * carries, for every instance in the process.
   */
  private static Handler sHandler;
  private final Supplier mEnabled;
  private final Supplier mFreshData;

  public ZentaDexControllerListener(
      MonotonicClock clock, ImagePerfData perfData, ImagePerfSink reporter, Supplier enabledSupplier, Supplier freshDataSupplier)
  {
    mClock = clock;
    mPerfData = perfData;
    mReporter = reporter;
    mEnabled = enabledSupplier;
    mFreshData = freshDataSupplier;
  }

  public void flush() {
      // Reports whichever record obtainData returns; with fresh data on, that is a new record
      // rather than the shared one.
      ImagePerfData data = obtainData();
      data.report();
  }

  @Override
  public void close() {
    flush();
  }

  private boolean isEnabled() {
      // Checked on every dispatch, so switching the supplier moves later events between the
      // handler thread and direct calls. The thread is started the first time this reads true.
      boolean enabled = (Boolean) mEnabled.get();
      if (enabled && sHandler == null) {
          startHandlerThread();
      }
      return enabled;
  }

  private void dispatchPrimary(ImagePerfData perfData, int actionId) {
      if (isEnabled()) {
          Message message = ((Handler) Preconditions.checkNotNull(sHandler)).obtainMessage();
          message.what = 1;
          message.arg1 = actionId;
          message.obj = perfData;
          sHandler.sendMessage(message);
      } else {
          mReporter.dispatchPrimary(perfData, actionId);
      }
  }

  private void dispatchSecondary(ImagePerfData perfData, int actionId) {
      if (isEnabled()) {
          Message message = ((Handler) Preconditions.checkNotNull(sHandler)).obtainMessage();
          message.what = 2;
          message.arg1 = actionId;
          message.obj = perfData;
          sHandler.sendMessage(message);
      } else {
          mReporter.dispatchSecondary(perfData, actionId);
      }
  }

  private synchronized void startHandlerThread()
  {
    // Returns early when another call has already created the handler, so a second thread is not
    // started.
    if (sHandler != null) {
      return;
    }

    HandlerThread handlerThread = new HandlerThread("ImagePerfControllerListener2Thread");
    handlerThread.start();
    Looper looper = (Looper)Preconditions.checkNotNull(handlerThread.getLooper());
    sHandler = new PerfHandler(looper, mReporter);
  }

  @Override
  public void onFailure(String id, Throwable throwable, Extras callerContext) {
    long now = mClock.now();
    ImagePerfData perfData = obtainData();
    perfData.setCallerContext(callerContext);
    perfData.setExceptionTime(now);
    perfData.setId(id);
    perfData.setThrowable(throwable);
    // A failure sends primary 5 and then secondary 2, with the same record and timestamp.
    dispatchPrimary(perfData, 5);
    finishUnsuccessfully(perfData, now);
  }

  private ImagePerfData obtainData() {
      if ((Boolean) mFreshData.get()) {
          return new ImagePerfData();
      } else {
          return mPerfData;
      }
  }

  @Override
  public void onFinalImageSet(String id, Object extras) {
    // extras must be an ImageInfo or the cast throws; the final image is recorded through
    // recordSubmit as action 3.
    ImageInfo imageInfo = (ImageInfo)extras;
    recordSubmit(id, imageInfo);
  }

  @Override
  public void onIntermediateImageSet(String id, Object extras, Extras callerContext) {
    ImageInfo imageInfo = (ImageInfo)extras;
    recordIntermediate(id, imageInfo, callerContext);
  }

  @Override
  public void onSubmit(String id, Object extras, Extras callerContext) {
    long now = mClock.now();
    ImagePerfData perfData = obtainData();
    // Resetting first means a reused shared record carries nothing over from the previous request
    // before this one's fields are set.
    perfData.reset();
    perfData.setEnqueueTime(now);
    perfData.setId(id);
    perfData.setImage(extras);
    perfData.setCallerContext(callerContext);
    dispatchPrimary(perfData, 0);
    finishSuccessfully(perfData, now);
  }

  @Override
  public void onRelease(String id, Extras callerContext) {
    long now = mClock.now();
    ImagePerfData perfData = obtainData();
    perfData.setCallerContext(callerContext);
    perfData.setId(id);
    int status = perfData.getStatus();
    // Release time and action 4 are recorded only when status is not 3, 5 or 6; secondary action 2
    // is sent either way.
    if (status !=3 && status != 5 && status != 6) {
      perfData.setReleaseTime(now);
      dispatchPrimary(perfData, 4);
    }
    finishUnsuccessfully(perfData, now);
  }

  public void finishSuccessfully(ImagePerfData perfData, long now) {
    perfData.setSuccess(true);
    perfData.setSuccessTime(now);
    // Secondary 1 marks success, while finishUnsuccessfully sends 2 for the same slot.
    dispatchSecondary(perfData, 1);
  }

  private void finishUnsuccessfully(ImagePerfData perfData, long now) {
    perfData.setSuccess(false);
    perfData.setFinishTime(now);
    dispatchSecondary(perfData, 2);
  }

  public void recordIntermediate(String id, ImageInfo imageInfo, Extras callerContext)
  {
    long now = mClock.now();
    ImagePerfData perfData = obtainData();
    perfData.setCallerContext(callerContext);
    // An intermediate image sets the intermediate time and the end time to the same instant.
    perfData.setIntermediateTime(now);
    perfData.setEndTime(now);
    perfData.setId(id);
    perfData.setImageInfo(imageInfo);
    dispatchPrimary(perfData, 2);
  }

  // Message what 1 goes to dispatchPrimary, 2 to dispatchSecondary
  static class PerfHandler extends Handler {

    private final ImagePerfSink reporter;

    public PerfHandler(Looper msgLooper, ImagePerfSink reporter)
    {
        super(msgLooper);
        this.reporter = reporter;
    }

    @Override
    public void handleMessage(Message message)
    {
      // A message with no record fails the null check; what values other than 1 and 2 are ignored.
      ImagePerfData perfData = (ImagePerfData)Preconditions.checkNotNull(message.obj);
      switch (message.what) {
        case 1:
          reporter.dispatchPrimary(perfData, message.arg1);
          break;
        case 2:
          reporter.dispatchSecondary(perfData, message.arg1);
      }
    }
  }

  public void recordSubmit(String id, ImageInfo imageInfo)
  {
    long now = mClock.now();
    ImagePerfData perfData = obtainData();
    perfData.setSubmitTime(now);
    perfData.setId(id);
    perfData.setImageInfo(imageInfo);
    dispatchPrimary(perfData, 3);
  }
}
