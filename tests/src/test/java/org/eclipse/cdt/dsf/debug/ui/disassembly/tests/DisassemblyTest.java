package org.eclipse.cdt.dsf.debug.ui.disassembly.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.debug.internal.ui.CDebugUIUtils;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.model.DisassemblyDocument;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IDisassemblySource;
import org.eclipse.cdt.dsf.debug.ui.disassembly.standin.StandInLaunchShortcut;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Disassembly view's jobs in the workbench, on a C program compiled here and launched with
 * the stand-in debugger; then the rules they rest on.
 */
class DisassemblyTest {
    private static final String VIEW_ID = "org.eclipse.cdt.dsf.debug.ui.disassembly.view";
    private static final String COMMAND_ID = "org.eclipse.cdt.dsf.debug.ui.disassembly.showInDisassembly";
    /**
     * Prefix of the eventpoint marker types and attribute names used below; each use appends a
     * type's or attribute's last segment.
     */
    private static final String EVENTPOINTS = "com.renesas.cdt.debug.eventpoints.";
    /** Lines 2, 3 and 4 each compile to a first instruction that holds 0x29, 0x4d and 0x63. */
    private static final String HELLO_C = "int main(void) {\n\tvolatile int a = 41;\n\tvolatile int b = 77;\n"
            + "\tvolatile int c = 99;\n\treturn a + b + c;\n}\n";

    /**
     * Set once in launchHello and shared by the tests and helpers; source is hello.c of the hello
     * project.
     */
    private static IWorkbenchPage page;
    private static IFile source;
    private static ILaunch launch;

    @BeforeAll
    static void launchHello() throws Exception {
        // The debug perspective holds the Debug view that select uses to set the debug context.
        page = PlatformUI.getWorkbench().showPerspective(IDebugUIConstants.ID_DEBUG_PERSPECTIVE,
                PlatformUI.getWorkbench().getActiveWorkbenchWindow());
        source = build("hello");
        // Returns only once the launch is disassembled, so the view has instructions to show from
        // the first test on.
        launch = launch(source.getProject());
    }

    @BeforeEach
    void selectHello() throws Exception {
        // Closing editors without saving and hiding the view reset what the previous test left
        // open.
        page.closeAllEditors(false);
        if (page.findView(VIEW_ID) != null)
            page.hideView(page.findView(VIEW_ID));
        // The eventpoints test makes another launch the debug context, so hello's launch is
        // selected again.
        select(launch);
    }

    @Test
    void showInDisassemblyMovesTheViewToTheCaretLine() throws Exception {
        ITextEditor editor = openAt(3);
        run();
        IViewPart view = page.findView(VIEW_ID);
        // Right after the command opens the view, its cursor is still at offset 0; the move is
        // expected only after the event loop has run.
        assertEquals(0, selection(view).getOffset());
        spin(400);
        assertShows(view, 3, "0x4d");

        // With the view already open, running the command again must move the cursor with no spin
        // in between.
        page.activate(editor);
        caret(editor, 4);
        run();
        assertShows(view, 4, "0x63");

        // With no editor and the view hidden, the command has no caret line and must not open the
        // view.
        page.closeAllEditors(false);
        page.hideView(view);
        run();
        assertNull(page.findView(VIEW_ID));
    }

    @Test
    void followingShowsOnlyTheLastCaretLine() throws Exception {
        ITextEditor first = openAt(2);
        // MATCH_NONE makes a second editor on the same input, so the two editors differ only in
        // their caret line, 2 and 4.
        ITextEditor second = (ITextEditor) page.openEditor(first.getEditorInput(), first.getSite().getId(), true,
                IWorkbenchPage.MATCH_NONE);
        caret(second, 4);
        spin(600);
        // VIEW_VISIBLE shows the view without activating it, so the second editor stays the active
        // part.
        IViewPart view = page.showView(VIEW_ID, null, IWorkbenchPage.VIEW_VISIBLE);
        List<Integer> moves = new ArrayList<>();
        // Records the view's cursor offset at each selection change of its viewer.
        view.getSite().getSelectionProvider().addSelectionChangedListener(e -> moves.add(selection(view).getOffset()));
        page.activate(first);
        spin(50);
        page.activate(second);
        spin(600);
        assertEquals(List.of(position(view, 4).offset), moves);

        // The event loop runs after the view is hidden, so whatever the last activation set off
        // runs within this test.
        page.activate(first);
        page.hideView(view);
        spin(400);
    }

    @Test
    void eventpointsFollowMarkersRefillsAndTheDebugProject() throws Exception {
        IViewPart view = page.showView(VIEW_ID, null, IWorkbenchPage.VIEW_VISIBLE);
        ISourceViewer viewer = (ISourceViewer) view.getSite().getSelectionProvider();
        DisassemblyDocument document = (DisassemblyDocument) viewer.getDocument();
        IAnnotationModel model = viewer.getAnnotationModel();
        Position line4 = position(view, 4);
        // The first 10 characters of a line are its address as "%#010x" writes it; for example
        // "0x0000114d" gives "114d", then the decimal string "4429".
        String address = new BigInteger(document.get(line4.offset, 10).substring(2), 16).toString();
        IResource root = ResourcesPlugin.getWorkspace().getRoot();
        IMarker atLine = source.createMarker(EVENTPOINTS + "eventpointMarker", Map.of(IMarker.LINE_NUMBER, 2));
        // A marker on the workspace root that names its file by file system path through
        // SOURCE_HANDLE, not by resource.
        IMarker atSource = root.createMarker(EVENTPOINTS + "timerStartEventPointMarker",
                Map.of(IMarker.LINE_NUMBER, 3, ICBreakpoint.SOURCE_HANDLE, source.getLocation().toOSString()));
        // Both address markers hold the same address but name different projects; only the one
        // naming the debugged project, hello, gets an annotation.
        IMarker atAddress = addressMarker("hello", address);
        IMarker atOtherAddress = addressMarker("other", address);

        // Refills the view's document from hello's launch, then lets the event loop run before the
        // annotations are read.
        IDisassemblySource.class.cast(launch).fillDocument(document);
        spin(200);
        assertEquals(position(view, 2), annotated(model, atLine));
        assertEquals(position(view, 3), annotated(model, atSource));
        assertEquals(line4, annotated(model, atAddress));
        assertNull(annotated(model, atOtherAddress));

        // Changing or deleting a marker must move or remove its annotation with no refill and no
        // spin.
        atLine.setAttribute(IMarker.LINE_NUMBER, 5);
        atSource.delete();
        assertEquals(position(view, 5), annotated(model, atLine));
        assertNull(annotated(model, atSource));

        ILaunch other = launch(build("other").getProject());
        select(other);
        spin(200);
        // Once other is the debug context, hello's markers lose their annotations and the marker
        // naming other gains one.
        assertNull(annotated(model, atLine));
        assertNull(annotated(model, atAddress));
        assertEquals(line4, annotated(model, atOtherAddress));

        // Closed, the view's model keeps its annotations: no listener is left to rebuild them.
        page.hideView(view);
        select(launch);
        IDisassemblySource.class.cast(launch).fillDocument(document);
        spin(200);
        assertEquals(line4, annotated(model, atOtherAddress));
    }

    @Test
    void editorFilePathOfAWorkspaceFileAndOfAnInputWithNoFile() throws Exception {
        // A workspace file's editor input gives the file's absolute file system location.
        assertEquals(source.getLocation().toOSString(), CDebugUIUtils.getEditorFilePath(openAt(1).getEditorInput()));
        // A store of the null file system has no local file, so toLocalFile gives null and so does
        // getEditorFilePath.
        assertNull(CDebugUIUtils.getEditorFilePath(
                new FileStoreEditorInput(EFS.getNullFileSystem().getStore(IPath.fromOSString("/hello.c")))));
    }

    @Test
    void verifyCProjectRefusesAMissingProject() throws Exception {
        // A working copy that is never saved, so the stored configuration of the launch stays as
        // it is.
        ILaunchConfigurationWorkingCopy configuration = launch.getLaunchConfiguration().getWorkingCopy();
        configuration.setAttribute(CDebugUtils.PROJECT_NAME_ATTRIBUTE, "missing");
        // getProject gives a handle even for a name no project has; that handle is not open, so
        // verifyCProject throws.
        assertThrows(CoreException.class, () -> CDebugUtils.verifyCProject(configuration));
    }

    @Test
    void documentFindsAnAddressAndTheFirstInstructionOfASourceLine() throws Exception {
        DisassemblyDocument document = new DisassemblyDocument();
        document.setLines(List.of(new DisassemblyDocument.Line(BigInteger.valueOf(0x10), "nop", "/a.c", 2),
                new DisassemblyDocument.Line(BigInteger.valueOf(0x14), "nop", "/a.c", 3),
                new DisassemblyDocument.Line(BigInteger.valueOf(0x18), "nop", "/a.c", 3)));
        // 0x18 is on the third line, index 2; 0x11 lies between two addresses and matches none, as
        // lookup is by exact address.
        assertEquals(document.getLineOffset(2), document.getAddressPosition(BigInteger.valueOf(0x18)).offset);
        assertNull(document.getAddressPosition(BigInteger.valueOf(0x11)));
        assertEquals(document.getLineOffset(1), document.getSourceLinePosition("/a.c", 3).offset);
        assertNull(document.getSourceLinePosition("/a.c", 4));
    }

    /** A project that holds HELLO_C and the program hello that gcc makes of it. */
    private static IFile build(String name) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // create fails on an existing project, so each name is built only once per workspace.
        project.create(null);
        project.open(null);
        IFile file = project.getFile("hello.c");
        file.create(new ByteArrayInputStream(HELLO_C.getBytes()), true, null);
        // -g gives the line information that objdump -l turns into source file and line headings.
        Process gcc = new ProcessBuilder("gcc", "-g", "-O0", "-o", "hello", "hello.c")
                .directory(project.getLocation().toFile()).inheritIO().start();
        assertEquals(0, gcc.waitFor());
        // Refreshes so the workspace knows the program gcc wrote beside hello.c.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        return file;
    }

    /** Debug As > Stand-in Debugger on the project's program; returns once it is disassembled. */
    private static ILaunch launch(IProject project) {
        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        // The number of launches before the shortcut runs, so the wait looks only at a launch it
        // adds.
        int launches = manager.getLaunches().length;
        new StandInLaunchShortcut().launch(new StructuredSelection(project.getFile("hello")), ILaunchManager.DEBUG_MODE);
        DisassemblyDocument disassembled = new DisassemblyDocument();
        // Polls until the newest launch gives a non-empty disassembly, as the launch may finish
        // after the shortcut returns; a program objdump can't read leaves it empty and the wait
        // times out.
        waitFor(() -> {
            ILaunch[] all = manager.getLaunches();
            if (all.length > launches && all[all.length - 1] instanceof IDisassemblySource)
                ((IDisassemblySource) all[all.length - 1]).fillDocument(disassembled);
            return disassembled.getLength() > 0;
        });
        ILaunch[] all = manager.getLaunches();
        // Taken to be the launch the shortcut added.
        return all[all.length - 1];
    }

    /** Selects the launch in the Debug view, which makes it the debug context. */
    private static void select(ILaunch selected) throws Exception {
        IDebugView debugView = (IDebugView) page.showView(IDebugUIConstants.ID_DEBUG_VIEW);
        // Setting the selection is retried until the launch is the debug context, as the Debug
        // view may not yet hold it.
        waitFor(() -> {
            debugView.getViewer().setSelection(new StructuredSelection(selected));
            return DebugUITools.getDebugContext() == selected;
        });
    }

    private static IMarker addressMarker(String project, String address) throws Exception {
        // Address markers sit on the workspace root; address is the decimal string of the
        // instruction's address.
        return ResourcesPlugin.getWorkspace().getRoot().createMarker(EVENTPOINTS + "timerStopEventPointMarker",
                Map.of(EVENTPOINTS + "eventpointProject", project, EVENTPOINTS + "eventpointAddress", address));
    }

    private static ITextEditor openAt(int line) throws Exception {
        // Opens hello.c in the plain text editor and puts its caret at the start of the 1-based
        // line.
        ITextEditor editor = (ITextEditor) IDE.openEditor(page, source, "org.eclipse.ui.DefaultTextEditor");
        caret(editor, line);
        return editor;
    }

    /** Moves the caret as a click does: the editor's selection changes, the handlers' does not. */
    private static void caret(ITextEditor editor, int line) throws Exception {
        ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
        viewer.getTextWidget().setCaretOffset(viewer.getDocument().getLineOffset(line - 1));
    }

    private static void run() throws Exception {
        // Runs the command through the handler service with no trigger event, as a key binding or
        // menu item would.
        page.getWorkbenchWindow().getService(IHandlerService.class).executeCommand(COMMAND_ID, null);
    }

    private static ITextSelection selection(IViewPart view) {
        return (ITextSelection) view.getSite().getSelectionProvider().getSelection();
    }

    private static Position position(IViewPart view, int line) throws Exception {
        // The view's selection provider is its SourceViewer; the result is null when the line has
        // no instruction.
        ISourceViewer viewer = (ISourceViewer) view.getSite().getSelectionProvider();
        return ((DisassemblyDocument) viewer.getDocument()).getSourceLinePosition(source.getLocation().toOSString(), line);
    }

    /** The view's cursor is on the first instruction of hello.c's line, which holds the constant. */
    private static void assertShows(IViewPart view, int line, String constant) throws Exception {
        assertEquals(position(view, line).offset, selection(view).getOffset());
        // The selected text is the failure message.
        assertTrue(selection(view).getText().contains(constant), selection(view).getText());
    }

    private static Position annotated(IAnnotationModel model, IMarker marker) {
        // Matches the marker by equals; null when the model holds no annotation for it.
        for (Iterator<Annotation> i = model.getAnnotationIterator(); i.hasNext();) {
            Annotation annotation = i.next();
            if (annotation instanceof MarkerAnnotation && ((MarkerAnnotation) annotation).getMarker().equals(marker))
                return model.getPosition(annotation);
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Checks the condition, then runs the event loop 20 ms between checks, failing after 20
        // seconds.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); spin(20)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    /** Runs the event loop for the given time. */
    private static void spin(long millis) {
        // Null off the UI thread, where this loop would fail.
        Display display = Display.getCurrent();
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
            // Yields when no event is waiting, as the loop runs until the time is up whether or
            // not there is work.
            if (!display.readAndDispatch())
                Thread.yield();
        }
    }
}
