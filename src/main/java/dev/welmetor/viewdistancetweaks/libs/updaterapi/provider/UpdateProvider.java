/* A site that lists the plug-in's published versions. */
package dev.welmetor.viewdistancetweaks.libs.updaterapi.provider;

import dev.welmetor.viewdistancetweaks.libs.updaterapi.UpdateVersion;

import java.io.IOException;
import java.util.List;

public interface UpdateProvider {
    List<UpdateVersion> fetchVersions() throws IOException;
}
