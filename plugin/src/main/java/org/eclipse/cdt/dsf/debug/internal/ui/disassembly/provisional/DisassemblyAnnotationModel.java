package org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional;

import java.math.BigInteger;

import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.model.DisassemblyDocument;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.AnnotationModel;

/**
 * An annotation model of a {@link DisassemblyDocument} that places annotations by address or
 * by source line.
 */
public class DisassemblyAnnotationModel extends AnnotationModel {

    /** The position of the instruction at the address, or null. */
    protected Position createPositionFromAddress(BigInteger address) throws BadLocationException {
        return fDocument instanceof DisassemblyDocument ? ((DisassemblyDocument) fDocument).getAddressPosition(address) : null;
    }

    /** The position of the first instruction of a workspace file's 0-based line, or null. */
    protected Position createPositionFromSourceLine(IFile file, int line) throws BadLocationException {
        return file.getLocation() == null ? null : createPositionFromSourceLine(file.getLocation().toOSString(), line);
    }

    /** The position of the first instruction of a source file's 0-based line, or null. */
    protected Position createPositionFromSourceLine(String file, int line) throws BadLocationException {
        if (file == null || !(fDocument instanceof DisassemblyDocument))
            return null;
        return ((DisassemblyDocument) fDocument).getSourceLinePosition(file, line + 1);
    }
}
