// Stand-in for the host server's diagnostic data service (not served by any registry): only the service this project calls.
package com.wm.app.b2b.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * wm.server.admin:getDiagnosticData answers "$diag_zipstream": a zip of the host's log files (the files of the server
 * folder's logs folder, see {@link Resources#getServerDir()}), under logs/.
 */
final class DiagnosticServices {

    private DiagnosticServices() {
    }

    static void register() {
        Service.register("wm.server.admin", "getDiagnosticData", DiagnosticServices::getDiagnosticData);
    }

    private static IData getDiagnosticData(IData pipeline) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("logs/"));
            File[] logs = new File(new Resources().getServerDir(), "logs").listFiles(File::isFile);
            for (File log : logs == null ? new File[0] : logs) {
                zip.putNextEntry(new ZipEntry("logs/" + log.getName()));
                zip.write(Files.readAllBytes(log.toPath()));
            }
        }
        IData output = IDataFactory.create();
        IDataUtil.put(output.getCursor(), "$diag_zipstream", new ByteArrayInputStream(bytes.toByteArray()));
        return output;
    }
}
