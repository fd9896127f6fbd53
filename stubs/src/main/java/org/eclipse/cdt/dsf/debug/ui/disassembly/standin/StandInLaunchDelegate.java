/*
 * A stand-in for the debugger: it starts no debug session, it only disassembles the launch's
 * program with objdump so that the Disassembly view has a debug context to show.
 */
package org.eclipse.cdt.dsf.debug.ui.disassembly.standin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

public class StandInLaunchDelegate extends LaunchConfigurationDelegate {
    /** The launch configuration attribute that holds the program's file system path. */
    static final String PROGRAM_ATTRIBUTE = "org.eclipse.cdt.dsf.debug.ui.disassembly.standin.program"; //$NON-NLS-1$

    @Override
    public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) {
        return new StandInLaunch(configuration, mode);
    }

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        ((StandInLaunch) launch).disassemble(configuration.getAttribute(PROGRAM_ATTRIBUTE, "")); //$NON-NLS-1$
    }
}
