/*
 * Handles a command that takes the caret line of the active text editor and shows the matching
 * source line in the Disassembly view. execute checks the editor, the selection, the line and the
 * file path, and returns null without any effect if any of them is missing. It then reuses an
 * existing view found by findDisassemblyView, or opens one with page.showView. The file and
 * 1-based line go to showSourceLine with a true flag: right away for a view that already existed,
 * or after a 300 ms timer for a view opened by this call. The handler keeps no state between
 * calls.
 */
package org.eclipse.cdt.dsf.debug.internal.ui.disassembly;

import org.eclipse.cdt.debug.internal.ui.CDebugUIUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * "Show in Disassembly" handler. Reads the caret position of the active
 * text editor, finds (or opens) the Disassembly view, and asks the view
 * to position the cursor on the corresponding source line.
 */
public class ShowInDisassemblyHandler extends AbstractHandler {

    private static final String DISASSEMBLY_VIEW_ID =
        "org.eclipse.cdt.dsf.debug.ui.disassembly.view"; //$NON-NLS-1$

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Only a text editor with an input can supply both a caret line and a file path; any other
        // active part ends the command.
        IEditorPart editor = HandlerUtil.getActiveEditor(event);
        if (!(editor instanceof ITextEditor) || editor.getEditorInput() == null)
            return null;
        ITextEditor textEditor = (ITextEditor) editor;
        ITextSelection selection = getTextSelection(event, textEditor);
        if (selection == null)
            return null;
        // ITextSelection.getStartLine is 0-based; the disassembly view
        // expects 1-based line numbers.
        int lineNumber = selection.getStartLine() + 1;
        // A start line of -1 gives 0 here, and that case is dropped.
        if (lineNumber <= 0)
            return null;
        String file;
        try {
            // A CoreException, or a null or empty path, means the input has no source file to map,
            // so the command does nothing.
            file = CDebugUIUtils.getEditorFilePath(editor.getEditorInput());
        } catch (CoreException e) {
            return null;
        }
        if (file == null || file.isEmpty())
            return null;

        IWorkbenchPage page = editor.getSite().getPage();
        IViewPart view = findDisassemblyView(page);
        // Recorded here because the choice between an immediate and a delayed reposition below
        // depends on whether the view existed before this call.
        boolean newlyOpened = (view == null);
        if (newlyOpened) {
            try {
                view = page.showView(DISASSEMBLY_VIEW_ID);
            } catch (PartInitException e) {
                return null;
            }
        }
        // This check also ends the command if the id resolves to a view that is not a
        // DisassemblyPart, or if the view is null.
        if (!(view instanceof DisassemblyPart))
            return null;
        final DisassemblyPart part = (DisassemblyPart) view;
        // Defer only on first open, to give a freshly opened view time to
        // settle before it is repositioned; an already open view is
        // repositioned synchronously.
        if (newlyOpened) {
            editor.getSite().getShell().getDisplay().timerExec(300, () -> {
                part.showSourceLine(file, lineNumber, true);
            });
        } else {
            part.showSourceLine(file, lineNumber, true);
        }
        return null;
    }

    /**
     * The caret line. Uses the editor's selection provider if it yields an
     * {@link ITextSelection}, otherwise falls back to the handler's current
     * selection, which a caret move that selects nothing leaves behind;
     * returns {@code null} if neither yields a text selection.
     */
    private ITextSelection getTextSelection(ExecutionEvent event, ITextEditor textEditor) {
        ISelection from = textEditor.getSelectionProvider() != null ? textEditor.getSelectionProvider().getSelection() : null;
        // The handler's selection is used only when the editor has no provider or its selection is
        // not a text selection.
        if (!(from instanceof ITextSelection)) {
            from = HandlerUtil.getCurrentSelection(event);
        }
        return from instanceof ITextSelection ? (ITextSelection) from : null;
    }

    /**
     * Looks up the Disassembly view by id, then scans the page's view
     * references for an already instantiated one, so an existing view is
     * reused instead of opening a duplicate.
     */
    private IViewPart findDisassemblyView(IWorkbenchPage page) {
        IViewPart v = page.findView(DISASSEMBLY_VIEW_ID);
        if (v != null)
            return v;
        // findView returned null, so this scan checks references with a matching id;
        // getView(false) returns only a view that has already been created and does not create
        // one.
        for (IViewReference ref : page.getViewReferences()) {
            if (DISASSEMBLY_VIEW_ID.equals(ref.getId())) {
                IViewPart candidate = ref.getView(false);
                if (candidate != null)
                    return candidate;
            }
        }
        // A null result makes execute open the view and delay the reposition.
        return null;
    }
}
