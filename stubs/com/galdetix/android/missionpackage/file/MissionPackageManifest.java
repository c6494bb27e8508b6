// Stand-in for the host map application's mission package manifest: the files of a data package
// and what the receiving device does with it.
package com.galdetix.android.missionpackage.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects files, each under a UID, and writes them as a package zip: every file as
 * "UID/name" beside MANIFEST/manifest.xml, which names the package and carries its settings.
 */
public class MissionPackageManifest {

    private final String uid = UUID.randomUUID().toString();
    private final String name;
    private final boolean onReceiveImport;
    private final boolean onReceiveDelete;
    private final String callbackAction;
    private final Map<String, File> files = new LinkedHashMap<>();

    /**
     * @param onReceiveImport whether the receiver imports the files
     * @param onReceiveDelete whether the receiver deletes the package once imported
     * @param callbackAction  the broadcast the receiver sends when the package arrives
     */
    public MissionPackageManifest(String name, boolean onReceiveImport, boolean onReceiveDelete,
            String callbackAction) {
        this.name = name;
        this.onReceiveImport = onReceiveImport;
        this.onReceiveDelete = onReceiveDelete;
        this.callbackAction = callbackAction;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds a file under a UID.
     */
    public void addFile(File file, String fileUid) {
        files.put(fileUid, file);
    }

    /**
     * The files by UID.
     */
    public Map<String, File> getFiles() {
        return Collections.unmodifiableMap(files);
    }

    /**
     * Writes the package zip.
     *
     * @throws IOException when a file cannot be read or the zip cannot be written
     */
    public void writeZip(File zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("MANIFEST/manifest.xml"));
            out.write(toXml().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            byte[] buffer = new byte[8192];
            for (Map.Entry<String, File> entry : files.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey() + "/" + entry.getValue().getName()));
                try (InputStream in = new FileInputStream(entry.getValue())) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                out.closeEntry();
            }
        }
    }

    private String toXml() {
        StringBuilder xml = new StringBuilder("<MissionPackageManifest version=\"2\">\n");
        xml.append(" <Configuration>\n");
        parameter(xml, "  ", "uid", uid);
        parameter(xml, "  ", "name", name);
        parameter(xml, "  ", "onReceiveImport", String.valueOf(onReceiveImport));
        parameter(xml, "  ", "onReceiveDelete", String.valueOf(onReceiveDelete));
        parameter(xml, "  ", "callbackAction", callbackAction);
        xml.append(" </Configuration>\n <Contents>\n");
        for (Map.Entry<String, File> entry : files.entrySet()) {
            xml.append("  <Content ignore=\"false\" zipEntry=\"")
                    .append(escape(entry.getKey() + "/" + entry.getValue().getName())).append("\">\n");
            parameter(xml, "   ", "uid", entry.getKey());
            xml.append("  </Content>\n");
        }
        xml.append(" </Contents>\n</MissionPackageManifest>\n");
        return xml.toString();
    }

    private static void parameter(StringBuilder xml, String indent, String key, String value) {
        xml.append(indent).append("<Parameter name=\"").append(key).append("\" value=\"")
                .append(escape(value)).append("\"/>\n");
    }

    private static String escape(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }
}
