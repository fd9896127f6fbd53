/*
 * A stand-in for the debugger: a launch with no debug target whose disassembly comes from
 * running objdump on the program once, when it is launched.
 */
package org.eclipse.cdt.dsf.debug.ui.disassembly.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.model.DisassemblyDocument;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IDisassemblySource;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;

class StandInLaunch extends Launch implements IDisassemblySource {
    /** A function's heading, "0000000000001139 <main>:"; what follows has no source line yet. */
    private static final Pattern FUNCTION = Pattern.compile("[0-9a-f]+ <.*>:"); //$NON-NLS-1$
    /** A source line, "/abs/path/hello.c:3", maybe followed by " (discriminator 1)". */
    private static final Pattern SOURCE = Pattern.compile("(/.*):(\\d+)( \\(.*\\))?"); //$NON-NLS-1$
    /** An instruction, "    1139:\tpush   %rbp". */
    private static final Pattern INSTRUCTION = Pattern.compile("\\s*([0-9a-f]+):\\t(.*)"); //$NON-NLS-1$

    private List<DisassemblyDocument.Line> fLines = List.of();

    StandInLaunch(ILaunchConfiguration configuration, String mode) {
        super(configuration, mode, null);
    }

    /** Reads the program's instructions; a program objdump can't read gives none. */
    void disassemble(String program) {
        List<DisassemblyDocument.Line> lines = new ArrayList<>();
        String file = ""; //$NON-NLS-1$
        int sourceLine = 0;
        try {
            Process objdump = new ProcessBuilder("objdump", "-d", "-l", "--no-show-raw-insn", program).start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(objdump.getInputStream()))) {
                for (String text = reader.readLine(); text != null; text = reader.readLine()) {
                    Matcher m;
                    if (FUNCTION.matcher(text).matches()) {
                        file = ""; //$NON-NLS-1$
                        sourceLine = 0;
                    } else if ((m = SOURCE.matcher(text)).matches()) {
                        file = m.group(1);
                        sourceLine = Integer.parseInt(m.group(2));
                    } else if ((m = INSTRUCTION.matcher(text)).matches()) {
                        lines.add(new DisassemblyDocument.Line(new BigInteger(m.group(1), 16), m.group(2), file, sourceLine));
                    }
                }
            }
        } catch (IOException e) {
            lines.clear();
        }
        fLines = lines;
    }

    @Override
    public void fillDocument(DisassemblyDocument document) {
        document.setLines(fLines);
    }
}
