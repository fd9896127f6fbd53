package org.eclipse.cdt.debug.core.model;

public interface ICBreakpoint {
    /** The marker attribute that holds the file system path of a breakpoint's source file. */
    String SOURCE_HANDLE = "org.eclipse.cdt.debug.core.sourceHandle"; //$NON-NLS-1$
}
