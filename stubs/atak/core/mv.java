// Stand-in for the host map application's mission package API (atak.core.mv): makes and sends
// data packages.
package atak.core;

import android.os.Environment;

import com.galdetix.android.missionpackage.file.MissionPackageManifest;

import java.io.File;
import java.io.IOException;

/**
 * Makes a manifest, and sends it: the package zip is written to the host's outgoing folder,
 * external storage atak/tools/datapackage, from where the host hands it to the recipients.
 */
public final class mv {

    private mv() {
    }

    /**
     * A new, empty package.
     *
     * @param onReceiveImport whether the receiver imports the files
     * @param onReceiveDelete whether the receiver deletes the package once imported
     * @param callbackAction  the broadcast the receiver sends when the package arrives
     */
    public static MissionPackageManifest a(String name, boolean onReceiveImport, boolean onReceiveDelete,
            String callbackAction) {
        return new MissionPackageManifest(name, onReceiveImport, onReceiveDelete, callbackAction);
    }

    /**
     * Sends the package: writes "name.zip" to the outgoing folder.
     *
     * @param contactUids     the recipients; null for every contact
     * @param deleteAfterSend whether the package's files are deleted once it is sent
     * @return whether it was sent: false for a package without files or when it could not be
     *         written
     */
    public static boolean a(MissionPackageManifest manifest, String[] contactUids, boolean deleteAfterSend) {
        if (manifest.getFiles().isEmpty()) {
            return false;
        }
        File outgoing = new File(Environment.getExternalStorageDirectory(),
                "atak" + File.separator + "tools" + File.separator + "datapackage");
        if (!outgoing.isDirectory() && !outgoing.mkdirs()) {
            return false;
        }
        File zip = new File(outgoing, manifest.getName().replaceAll("[\\\\/:*?\"<>|]", "_") + ".zip");
        try {
            manifest.writeZip(zip);
        } catch (IOException e) {
            zip.delete();
            return false;
        }
        if (deleteAfterSend) {
            for (File file : manifest.getFiles().values()) {
                file.delete();
            }
        }
        return true;
    }
}
