package org.eclipse.cdt.dsf.debug.internal.ui.disassembly;

import java.util.List;

import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.model.DisassemblyDocument;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.model.EventpointsAnnotationModel;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IDisassemblySource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.debug.ui.contexts.IDebugContextService;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.VerticalRuler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * The Disassembly view: the disassembly of the current debug context's program, with its
 * eventpoints in the ruler and its cursor on the source line selected in a source editor.
 */
public class DisassemblyPart extends ViewPart implements IDebugContextListener {

    private final DisassemblyDocument fDocument = new DisassemblyDocument();
    private SourceViewer fViewer;
    private EditorSelectionFollower fFollower;
    private IDebugContextService fContextService;

    @Override
    public void createPartControl(Composite parent) {
        fViewer = new SourceViewer(parent, new VerticalRuler(16), SWT.V_SCROLL | SWT.H_SCROLL);
        fViewer.setEditable(false);
        fViewer.setDocument(fDocument, new EventpointsAnnotationModel());
        getSite().setSelectionProvider(fViewer);
        fContextService = DebugUITools.getDebugContextManager().getContextService(getSite().getWorkbenchWindow());
        fContextService.addDebugContextListener(this);
        fFollower = new EditorSelectionFollower(this, true);
        fFollower.install(getSite().getPage());
        fillDocument();
    }

    @Override
    public void debugContextChanged(DebugContextEvent event) {
        fillDocument();
    }

    /** Fills the document from the debugger of the current debug context; without one it is empty. */
    private void fillDocument() {
        IDisassemblySource source = Adapters.adapt(DebugUITools.getDebugContext(), IDisassemblySource.class);
        if (source != null) {
            source.fillDocument(fDocument);
        } else {
            fDocument.setLines(List.of());
        }
    }

    void showSourceLine(String file, int lineNumber) {
        showSourceLine(file, lineNumber, false);
    }

    /**
     * Selects and reveals the first instruction of the file's 1-based source line, if the
     * disassembly has one; activate also brings the view to the front.
     */
    void showSourceLine(String file, int lineNumber, boolean activate) {
        if (activate)
            getSite().getPage().activate(this);
        Position position;
        try {
            position = fDocument.getSourceLinePosition(file, lineNumber);
        } catch (BadLocationException e) {
            return;
        }
        if (position != null) {
            fViewer.setSelectedRange(position.offset, position.length);
            fViewer.revealRange(position.offset, position.length);
        }
    }

    @Override
    public void setFocus() {
        fViewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        fFollower.dispose();
        fContextService.removeDebugContextListener(this);
        super.dispose();
    }
}
