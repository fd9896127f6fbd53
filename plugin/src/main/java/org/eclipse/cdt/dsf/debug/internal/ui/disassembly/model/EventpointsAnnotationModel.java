/*
 * Mirrors three kinds of workspace eventpoint markers as annotations on a disassembly document,
 * placing each one either at a source line or at a numeric address. Connecting loads every
 * matching marker and subscribes to workspace, debug-context and document events. Marker deltas
 * update, move or remove single annotations. Document edits and debug-context switches instead
 * rebuild the whole set, and both paths share fProject, the project of the current debug launch,
 * to decide which address-based markers belong here.
 */
package org.eclipse.cdt.dsf.debug.internal.ui.disassembly.model;

import java.math.BigInteger;
import java.util.Iterator;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.DisassemblyAnnotationModel;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.eclipse.ui.texteditor.SimpleMarkerAnnotation;

public class EventpointsAnnotationModel extends DisassemblyAnnotationModel implements IResourceChangeListener, IDocumentListener, IDebugContextListener {
    private static final String TIMER_START_MARKER_ID = "com.renesas.cdt.debug.eventpoints.timerStartEventPointMarker";
    private static final String TIMER_STOP_MARKER_ID = "com.renesas.cdt.debug.eventpoints.timerStopEventPointMarker";
    /**
     * This ID and the two timer IDs above are the only marker types treated as eventpoints,
     * matched by exact string equality.
     */
    private static final String BEFORE_PC_MARKER_ID = "com.renesas.cdt.debug.eventpoints.eventpointMarker";
    /**
     * Holds the address as a decimal string that is parsed with Long.valueOf, so "4096" becomes
     * BigInteger 4096.
     */
    private static final String ADDRESS_ATTRIBUTE_ID = "com.renesas.cdt.debug.eventpoints.eventpointAddress";
    /**
     * On markers attached to the workspace root, the presence of this attribute marks an
     * address-based eventpoint and its absence marks a source-line one.
     */
    private static final String PROJECT_ATTRIBUTE_ID = "com.renesas.cdt.debug.eventpoints.eventpointProject";
    /**
     * Non-null while a deferred rebuild is queued, which keeps document changes from queuing more
     * than one.
     */
    private Runnable fCatchup;
    /**
     * Null when there is no debug context, no launch, or the launch's C project cannot be
     * resolved; address markers are shown only when their project attribute equals this project's
     * name.
     */
    private IProject fProject = null;

    @Override
    public void connect(IDocument document) {
        super.connect(document);
        //disassembly
        if (document instanceof DisassemblyDocument) {
        	addEventpoints(getEventpointMarkers());
        	// Only POST_CHANGE events arrive, after the workspace has applied a change, so the
        	// marker deltas are final.
        	ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
        	DebugUITools.getDebugContextManager().addDebugContextListener(this);
        	document.addDocumentListener(this);
        	fProject = getDebugProject();
        }
    }

    @Override
    public void disconnect(IDocument document) {
        //disassembly
        if (document instanceof DisassemblyDocument) {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
            DebugUITools.getDebugContextManager().removeDebugContextListener(this);
            document.removeDocumentListener(this);
            // Clearing the field makes a run already queued on the display fail its identity check
            // and do nothing.
            fCatchup = null;
        }
        super.disconnect(document);
    }
    
    public void documentAboutToBeChanged(DocumentEvent event) {
    }

    public void documentChanged(DocumentEvent event) {
        // Only changes that insert text schedule a rebuild, so pure deletions leave annotations as
        // they are.
        if (fCatchup == null && event.fText != null && event.fText.length() > 0) {
            fCatchup = new Runnable() {
                public void run() {
                    // Runs 50 ms later on the UI thread; if disconnect or a later assignment
                    // replaced fCatchup, this stale runnable skips the rebuild.
                    if (fCatchup == this) {
                        catchupWithEventpoints();
                        fCatchup = null;
                    }
                }
            };            
            Display.getCurrent().timerExec(50, fCatchup);
        }
    }
    
    /**
     * Linear scan over all annotations, matched by marker equality; returns null when no
     * annotation wraps the marker.
     */
    private Annotation findAnnotation(IMarker marker) {
    	//search all annotations for the one belonging to the marker
    	Annotation annotation;
    	Iterator<Annotation> iter = getAnnotationIterator(false);
    	while(iter.hasNext()) {
    		annotation = iter.next();
    		if (annotation instanceof SimpleMarkerAnnotation) {
    			if (((SimpleMarkerAnnotation)annotation).getMarker().equals(marker)) {
    				return annotation;
    			}
    		}
    	}
    	return null;
    }
    
    private void updateEventpointMarkerAnnotations(IMarkerDelta[] deltas) {
        //
		//  Update the annotations of this model for the eventpoint marker deltas
		//
		if (fDocument == null) return;
		for (IMarkerDelta delta: deltas) {
			try {
				if (isEventpointMarkerType(delta.getType())) {
					IMarker marker = delta.getMarker();
					String projName = marker.getAttribute(PROJECT_ATTRIBUTE_ID, null);

					// Only CHANGED deltas on root markers with a project attribute take this
					// branch, so later root-marker branches only ever see markers without one.
					if (delta.getKind() == IResourceDelta.CHANGED && marker.getResource().getType() == IResource.ROOT && projName != null) {
						//address eventpoint marker changed
						if (fProject != null && fProject.getName().equals(projName)) {
							// A missing address falls back to "-1", which is still parsed and
							// passed to createPositionFromAddress.
							String address = marker.getAttribute(ADDRESS_ATTRIBUTE_ID, "-1");
							Position position = createPositionFromAddress(BigInteger.valueOf(Long.valueOf(address)));
							if (position != null) {
								Annotation annotation = findAnnotation(marker);
								if (annotation == null) {
									// An existing annotation is moved rather than duplicated.
									// Passing true fires the change at once.
									addAnnotation(new MarkerAnnotation(marker), position, true);
								}
								else{
									modifyAnnotationPosition(annotation, position);
								}
							}
						}
						// Skips the other branches, so a root marker with a project attribute but
						// no matching project is simply ignored.
						continue;
					} else if (delta.getKind() == IResourceDelta.CHANGED && (marker.getResource().getType() == IResource.FILE || marker.getResource().getType() == IResource.ROOT)) {
						//source line eventpoint marker changed
						Position position = null;
						if (marker.getResource().getType() == IResource.FILE) {
							position = createPositionFromSourceLine((IFile)marker.getResource(), MarkerUtilities.getLineNumber(marker) - 1);
						} else {
				        	// Root-level source markers carry their file path in the source-handle
				        	// attribute instead of being attached to the file.
				        	String sourcePath = marker.getAttribute(ICBreakpoint.SOURCE_HANDLE, null);
				        	position = createPositionFromSourceLine(sourcePath, MarkerUtilities.getLineNumber(marker) - 1);
						}
						if (position != null) {
							Annotation annotation = findAnnotation(marker);
							if (annotation == null) {
								addAnnotation(new MarkerAnnotation(marker), position, true);
							}
							else{
								modifyAnnotationPosition(annotation, position);
							}
						}
						
						continue;
					} else if (delta.getKind() == IResourceDelta.REMOVED) {
						//eventpoint marker removed
						Annotation annotation = findAnnotation(marker);
						if (annotation != null) {
							removeAnnotation(annotation, true);
						}
					}
				}
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
		return;
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
	    // A null type and false for subtypes return the deltas of every marker in the event;
	    // eventpoint filtering happens in the update method.
	    IMarkerDelta[] markerDeltas = event.findMarkerDeltas(null, false);		
	    updateEventpointMarkerAnnotations(markerDeltas);
	}
	
	private boolean isEventpointMarkerType(String type) {
		if (type.equals(BEFORE_PC_MARKER_ID)
   			|| type.equals(TIMER_START_MARKER_ID)
   			|| type.equals(TIMER_STOP_MARKER_ID)) {
			return true;
		} else {
			return false;
		}
	}
	
    private void catchupWithEventpoints() {
    	// Passing false suppresses an event here because addEventpoints fires one notification
    	// after adding everything.
    	removeAllAnnotations(false);
    	addEventpoints(getEventpointMarkers());
    }
    
	/**
	 * Classifies markers like the delta handler: file markers and root markers without a project
	 * go by source line, and root markers with a project go by address.
	 */
	private void addEventpoints(IMarker[] markers) {
		for (IMarker marker: markers) {
			try {
		    	if (isEventpointMarkerType(marker.getType())) {
		    		String projName = marker.getAttribute(PROJECT_ATTRIBUTE_ID, null);
		    			if (marker.getResource().getType() == IResource.FILE) {
		    				Position position = createPositionFromSourceLine((IFile)marker.getResource(), MarkerUtilities.getLineNumber(marker) - 1);
		    				if (position != null) {
		    					addAnnotation(new MarkerAnnotation(marker), position, false);
		    				}
		    			} else if (marker.getResource().getType() == IResource.ROOT && projName == null) {
		    				//source eventpoint on the workspace root
		    				String sourcePath = marker.getAttribute(ICBreakpoint.SOURCE_HANDLE, null);
		    				Position position = createPositionFromSourceLine(sourcePath, MarkerUtilities.getLineNumber(marker) - 1);
		    				if (position != null) {
		    					addAnnotation(new MarkerAnnotation(marker), position, false);
		    				}
		    			} else if (marker.getResource().getType() == IResource.ROOT) {
	    					//disassembly eventpoint
		    				String address = (String)marker.getAttribute(ADDRESS_ATTRIBUTE_ID);
		    				if (address != null) {
		    					Position position = createPositionFromAddress(BigInteger.valueOf(Long.valueOf(address)));
		    					if (position != null) {
		    						// The project check comes after the position is built, so a
		    						// non-matching address marker is never added.
		    						if(fProject != null && fProject.getName().equals(projName)) {
		    							addAnnotation(new MarkerAnnotation(marker), position, false);
		    						}
		    					}
		    				}
		    			}
		    	}			
			} catch (BadLocationException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		// One notification covers the whole batch, since each addAnnotation call above passes
		// false.
		fireModelChanged();
	}
	
	private IMarker[] getEventpointMarkers() {
		//get all markers of the workspace
		IWorkspaceRoot workspace = ResourcesPlugin.getWorkspace().getRoot();

		try {
			// A null type with infinite depth returns every marker on the root and on all
			// resources below it.
			return workspace.findMarkers(null, false, IResource.DEPTH_INFINITE);
		} catch (CoreException e) {
			e.printStackTrace();
			return new IMarker[0];
		}
	}
	
	private IProject getDebugProject() {
		IAdaptable context = DebugUITools.getDebugContext();
		if (context == null) return null;
		
		ILaunch launch = context.getAdapter(ILaunch.class);
		if (launch == null) return null;
		try {
			// Resolves the launch configuration to its C project; a CoreException from that lookup
			// yields null like the other missing cases.
			return CDebugUtils.verifyCProject(launch.getLaunchConfiguration()).getProject();
		} catch (CoreException e) {
			return null;
		}
	}

	@Override
	public void debugContextChanged(DebugContextEvent event) {
		IProject newProject = getDebugProject();
		// Compares references, so only a change to a different project object, or to or from null,
		// triggers a rebuild.
		if (fProject != newProject) {
			fProject = newProject;
			catchupWithEventpoints();
			fireModelChanged();
		}
	}
}
