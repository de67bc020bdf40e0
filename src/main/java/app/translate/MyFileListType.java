package app.translate;

import com.evvabex.activity.model.MyFile;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/** Type token for Gson deserialization of List&lt;MyFile&gt; response data. */
public final class MyFileListType extends TypeToken<List<? extends MyFile>> {
    /**
     * The anonymous-style subclass keeps the generic List type at runtime so Gson can resolve the
     * element type.
     */
    MyFileListType() {}
}
