package org.eclipse.cdt.debug.internal.ui;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IURIEditorInput;

public class CDebugUIUtils {

    /**
     * The file system path of the file that an editor shows, or null when its input is not a
     * local file.
     */
    public static String getEditorFilePath(IEditorInput input) throws CoreException {
        if (!(input instanceof IURIEditorInput) || ((IURIEditorInput) input).getURI() == null)
            return null;
        File file = EFS.getStore(((IURIEditorInput) input).getURI()).toLocalFile(EFS.NONE, null);
        return file == null ? null : file.getAbsolutePath();
    }
}
