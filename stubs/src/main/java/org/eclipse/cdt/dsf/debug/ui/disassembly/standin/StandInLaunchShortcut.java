/*
 * A stand-in for the debugger's "Debug As" entry: launches the selected executable file of a
 * workspace project with the stand-in launch configuration type.
 */
package org.eclipse.cdt.dsf.debug.ui.disassembly.standin;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.statushandlers.StatusManager;

public class StandInLaunchShortcut implements ILaunchShortcut {
    private static final String TYPE_ID = "org.eclipse.cdt.dsf.debug.ui.disassembly.standin.launchType"; //$NON-NLS-1$

    @Override
    public void launch(ISelection selection, String mode) {
        if (selection instanceof IStructuredSelection)
            launch(Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IFile.class), mode);
    }

    @Override
    public void launch(IEditorPart editor, String mode) {
        launch(Adapters.adapt(editor.getEditorInput(), IFile.class), mode);
    }

    /** Launches the file's configuration, made the first time. */
    private void launch(IFile file, String mode) {
        if (file == null || file.getLocation() == null)
            return;
        String program = file.getLocation().toOSString();
        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfigurationType type = manager.getLaunchConfigurationType(TYPE_ID);
        try {
            for (ILaunchConfiguration configuration : manager.getLaunchConfigurations(type)) {
                if (program.equals(configuration.getAttribute(StandInLaunchDelegate.PROGRAM_ATTRIBUTE, ""))) { //$NON-NLS-1$
                    DebugUITools.launch(configuration, mode);
                    return;
                }
            }
            ILaunchConfigurationWorkingCopy copy = type.newInstance(null, manager.generateLaunchConfigurationName(file.getName()));
            copy.setAttribute(CDebugUtils.PROJECT_NAME_ATTRIBUTE, file.getProject().getName());
            copy.setAttribute(StandInLaunchDelegate.PROGRAM_ATTRIBUTE, program);
            DebugUITools.launch(copy.doSave(), mode);
        } catch (CoreException e) {
            StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW);
        }
    }
}
