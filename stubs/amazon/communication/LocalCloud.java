// Part of the stand-in for the cloud messaging SDK and the discovery service (not of their API):
// the cloud that the cores on this machine share is a folder, named by the system property
// wp.cloud.dir (default: whisperlink-cloud under the temp folder). A device is known to it by its
// identity (product as device type, ANDROID_ID as serial number) and the signed-in account.
package amazon.communication;

import amazon.communication.identity.DeviceIdentity;
import amazon.communication.identity.EndpointIdentityFactory;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.amazon.identity.auth.device.api.MAPAccountManager;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class LocalCloud {

    public static final String DIR_PROPERTY = "wp.cloud.dir";

    private LocalCloud() {
    }

    /**
     * The shared folder's sub-folder of the given name, created when missing.
     */
    public static File folder(String name) throws IOException {
        File root = new File(System.getProperty(DIR_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "whisperlink-cloud").getPath()));
        File folder = new File(root, name);
        if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("Cannot create " + folder);
        }
        return folder;
    }

    public static DeviceIdentity localIdentity(Context context) {
        String serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return EndpointIdentityFactory.createDeviceIdentity(Build.PRODUCT, serial != null ? serial : Build.SERIAL);
    }

    /**
     * The signed-in account, or null.
     */
    public static String account(Context context) {
        return new MAPAccountManager(context).getAccount();
    }

    /**
     * A file name that stands for the text.
     */
    public static String fileName(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * Replaces the file's content at once, so that readers in other processes never see half of it.
     */
    public static void write(File file, String content) throws IOException {
        File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        Files.write(tmp.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
