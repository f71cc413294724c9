package engine;

import java.util.HashMap;
import java.util.Map;

import lb.myapp.JavaInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine behind lb.myapp.JavaInterface: it keeps the folders the app hands
 * to the native side, by setter name ("setFilesPath" and so on).
 */
@Implements(value = JavaInterface.class, isInAndroidSdk = false)
public class ShadowJavaInterface {

    public static final Map<String, String> paths = new HashMap<>();

    public static void reset() {
        paths.clear();
    }

    @Implementation
    protected static void setFilesPath(String path) {
        paths.put("setFilesPath", path);
    }

    @Implementation
    protected static void setFilesPathSD(String path) {
        paths.put("setFilesPathSD", path);
    }

    @Implementation
    protected static void setAppHomeDir(String path) {
        paths.put("setAppHomeDir", path);
    }

    @Implementation
    protected static void setAppWorkDir(String path) {
        paths.put("setAppWorkDir", path);
    }

    @Implementation
    protected static void setStoragePath(String path) {
        paths.put("setStoragePath", path);
    }

    @Implementation
    protected static void setStoragePathPictures(String path) {
        paths.put("setStoragePathPictures", path);
    }
}
