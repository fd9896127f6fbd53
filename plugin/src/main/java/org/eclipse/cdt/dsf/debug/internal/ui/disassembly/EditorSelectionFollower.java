/*
 * Moves the Disassembly part's cursor to the source line selected in another text editor, after a
 * short pause. The page's post-selection events arrive through selectionChanged, which filters
 * them and passes a file path and 1-based line to schedule. schedule queues a timer on the part's
 * display, and the timer calls showSourceLine. A shared generation counter ties these together:
 * each schedule, disable or dispose increments it, and a timer acts only if the value it captured
 * is still current. install must run before any events arrive, and dispose detaches the listener
 * from the page.
 */
package org.eclipse.cdt.dsf.debug.internal.ui.disassembly;

import org.eclipse.cdt.debug.internal.ui.CDebugUIUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Optional "follow source selection" behavior for the Disassembly view.
 * Listens for text selections in any source editor, resolves the
 * selected line to (file, 1-based line), and asks the
 * {@link DisassemblyPart} to position the cursor there.
 *
 * <p>This is an <em>optional</em> navigation feature, not a guarantee of
 * ongoing synchronization. The caret moves only when a fresh source
 * selection arrives while following is enabled.
 */
final class EditorSelectionFollower implements ISelectionListener {
    /**
     * Debounce window for re-showing source. A single selection gesture
     * may fire several {@code selectionChanged} events; coalescing bursts
     * avoids moving the view through stale positions.
     */
    private static final int DEBOUNCE_MS = 300;

    private final DisassemblyPart fPart;
    private IWorkbenchPage fPage;
    private boolean fEnabled;
    /**
     * Incremented by every schedule, dispose and disable call; a pending timer compares its
     * captured value against this one to know whether it is still the newest request.
     */
    private int fGeneration;

    EditorSelectionFollower(DisassemblyPart part, boolean enabled) {
        fPart = part;
        fEnabled = enabled;
    }

    void install(IWorkbenchPage page) {
        fPage = page;
        page.addPostSelectionListener(this);
    }

    void dispose() {
        // A timer that is already queued cannot be cancelled here, so incrementing the generation
        // makes it do nothing when it fires.
        fGeneration++;
        if (fPage != null) {
            fPage.removePostSelectionListener(this);
            // With the page cleared, a second dispose call only increments the generation and does
            // not remove the listener again.
            fPage = null;
        }
    }

    boolean isEnabled() {
        return fEnabled;
    }

    void setEnabled(boolean enabled) {
        fEnabled = enabled;
        if (!enabled) {
            fGeneration++;  // discard any in-flight debounced show
        }
    }

    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        if (!fEnabled)
            return;
        if (part == fPart)
            return;  // ignore disassembly's own selection echo
        if (!(part instanceof ITextEditor))
            return;
        if (!(selection instanceof ITextSelection))
            return;
        ITextEditor editor = (ITextEditor) part;
        IEditorInput input = editor.getEditorInput();
        if (input == null)
            return;
        String file;
        try {
            file = CDebugUIUtils.getEditorFilePath(input);
        } catch (CoreException e) {
            return;
        }
        if (file == null || file.isEmpty())
            return;
        // getStartLine counts from 0, so adding one gives the 1-based line that showSourceLine
        // takes; a start line of 0 becomes 1, and a start line of -1 becomes 0, which the next
        // check drops.
        int lineNumber = ((ITextSelection) selection).getStartLine() + 1;
        if (lineNumber <= 0)
            return;
        schedule(file, lineNumber);
    }

    /**
     * Debounce: supersede any pending show and re-show {@link #DEBOUNCE_MS}
     * after the last selection event. The generation check discards a
     * tick that was superseded by a newer selection or a disable
     * between firing and running.
     */
    private void schedule(final String file, final int lineNumber) {
        // Example: three selection events within 300 ms capture generations 5, 6 and 7; when the
        // first two timers fire, fGeneration is already 7, so only the third shows its line.
        final int generation = ++fGeneration;
        Display display = fPart.getSite().getShell().getDisplay();
        display.timerExec(DEBOUNCE_MS, () -> {
            if (!fEnabled || generation != fGeneration)
                return;
            // The timer runs up to 300 ms after the selection, and by then the part's shell may
            // already be disposed.
            if (fPart.getSite().getShell().isDisposed())
                return;
            fPart.showSourceLine(file, lineNumber);
        });
    }
}
