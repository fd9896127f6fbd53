package org.eclipse.cdt.dsf.debug.internal.ui.disassembly.model;

import java.math.BigInteger;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.Position;

/**
 * A document of disassembly lines, one instruction a line, that knows each line's address and
 * the source file and line it was compiled from.
 */
public class DisassemblyDocument extends Document {

    /** One instruction: its address, its text, and its source file path and 1-based line. */
    public record Line(BigInteger address, String instruction, String file, int sourceLine) {
    }

    private List<Line> fLines = List.of();

    /** Replaces the whole content with these instructions, in the order given. */
    public void setLines(List<Line> lines) {
        fLines = List.copyOf(lines);
        StringBuilder text = new StringBuilder();
        for (Line line : fLines) {
            text.append(String.format("%#010x:  %s%n", line.address(), line.instruction())); //$NON-NLS-1$
        }
        set(text.toString());
    }

    /** The position of the line that holds the address, or null. */
    public Position getAddressPosition(BigInteger address) throws BadLocationException {
        for (int i = 0; i < fLines.size(); i++) {
            if (fLines.get(i).address().equals(address))
                return getLinePosition(i);
        }
        return null;
    }

    /** The position of the first instruction of a file's 1-based source line, or null. */
    public Position getSourceLinePosition(String file, int sourceLine) throws BadLocationException {
        for (int i = 0; i < fLines.size(); i++) {
            Line line = fLines.get(i);
            if (line.sourceLine() == sourceLine && line.file().equals(file))
                return getLinePosition(i);
        }
        return null;
    }

    private Position getLinePosition(int index) throws BadLocationException {
        return new Position(getLineOffset(index), getLineLength(index));
    }
}
