package org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional;

import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.model.DisassemblyDocument;

/**
 * The debugger of a debug context, as the Disassembly view asks it for the disassembly to show.
 */
public interface IDisassemblySource {

    /** Fills the document with the disassembly of the debugged program. */
    void fillDocument(DisassemblyDocument document);
}
