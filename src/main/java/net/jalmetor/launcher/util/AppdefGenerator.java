/*
 * Serves the appdef XML for the application folder that holds the requested resource, building it
 * once and caching it as a file beside the source definition. Later requests read the cached file,
 * so its generated date and UUID stay fixed until that file is deleted.
 */
package net.jalmetor.launcher.util;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.jalmetor.launcher.appdef.ApplicationDefinition;

public class AppdefGenerator
{
// PUBLIC =================================================================================

    public static String generate(HttpServletRequest req,
                                  ServletContext context)
    {
        // PURPOSE:  return a String containing the contents of the appdef file for the supplied
        // request.
        //
        String requestPathname = context.getRealPath(req.getRequestURI());
        // The app folder is the parent of the requested file's real path; getRealPath must resolve
        // to a disk path or the File construction fails.
        File appDir = new File(requestPathname).getParentFile();

        File appinstallDir = new File(appDir, ApplicationDefinition.NAME_APPINSTALL_FOLDER);
        File appDefSourceFile = new File(appDir, ApplicationDefinition.NAME_APPDEF_SOURCE);
        File appDefGeneratedFile = new File(appDir, ApplicationDefinition.NAME_APPDEF_GENERATED);
        
        if (appDefGeneratedFile.exists())
            return Model3Helpers.readFileAsString(appDefGeneratedFile);
        else
        {
            // now, create the generated file
            ApplicationDefinition appDef = new ApplicationDefinition(appDefSourceFile);
            appDef.setAppInstallDir(appinstallDir);
            appDef.loadApplicationResources(appinstallDir);	
            appDef.setGenerated(new Date().toString());
            appDef.setUuid(UUID.randomUUID());
            
            String xml = appDef.toXml();
            // getBytes uses the platform default charset, matching how readFileAsString decodes
            // the cached copy.
            Model3Helpers.writeFile(appDefGeneratedFile, xml.getBytes());
            return xml;
        }
    }

}
