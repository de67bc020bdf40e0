/*
 * Relays status updates into one shared ImagePerfData. Each call stores the image size, stores the
 * request id as the image URI, and then dispatches primary action 1. The other two arguments are
 * not recorded.
 */
package zentadex;

import perf.ImagePerfData;
import perf.ImagePerfDispatcher;
import perf.ImagePerfStatusSource;

public class ZentaDexStatusListener
  implements ImagePerfStatusSource
{
  private final ImagePerfDispatcher dispatcher;
  private final ImagePerfData perfData;

  public ZentaDexStatusListener(ImagePerfData perfData, ImagePerfDispatcher dispatcher)
  {
    this.perfData = perfData;
    this.dispatcher = dispatcher;
  }

  @Override
  public void onStatusUpdate(String callerContext, int imageSize, boolean flag, String requestId)
  {
    perfData.setImageSize(imageSize);
    perfData.setImageUri(requestId);
    dispatcher.dispatchPrimary(perfData, 1);
  }
}
