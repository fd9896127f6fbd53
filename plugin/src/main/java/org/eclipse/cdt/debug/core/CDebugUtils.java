package org.eclipse.cdt.debug.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;

public class CDebugUtils {
    /** The launch configuration attribute that names the project of a launch. */
    public static final String PROJECT_NAME_ATTRIBUTE = "org.eclipse.cdt.debug.core.projectName"; //$NON-NLS-1$

    /**
     * The open project that the launch configuration names.
     *
     * @throws CoreException when the configuration names no project, or one that is missing or closed
     */
    public static IProject verifyCProject(ILaunchConfiguration configuration) throws CoreException {
        String name = configuration.getAttribute(PROJECT_NAME_ATTRIBUTE, ""); //$NON-NLS-1$
        IProject project = name.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (project == null || !project.isOpen())
            throw new CoreException(Status.error("Not an open project: " + name)); //$NON-NLS-1$
        return project;
    }
}
