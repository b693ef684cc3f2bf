/*
 * Runs a native debug session that also handles Java line breakpoints and a step-into that can
 * cross from Java code into native code. The field myLastActionStepIn is the shared state:
 * startStepInto sets it, and every other pause, step, run-to or resume action clears it and
 * removes pending step-into native breakpoints. When the debugger stops and the flag is set,
 * handleInterrupted calls handleStepIn. handleStepIn posts commands to the debugger driver and
 * blocks on futures for the caller frame, the candidate called methods and the resume or step-out
 * result. So it must not run on the dispatch thread.
 */
package com.android.tools.ndk.run.javaawarecpp;

import com.android.ddmlib.Client;
import com.android.tools.idea.run.ConsolePrinter;
import com.android.tools.ndk.run.ProgressReporter;
import com.android.tools.ndk.run.hybrid.AndroidNativeHybridDebugProcessBase;
import com.android.tools.ndk.run.hybrid.MethodCollector;
import com.android.tools.ndk.run.jdwp.JdwpConnector;
import com.android.tools.ndk.run.lldb.SessionStarter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.intellij.debugger.ui.breakpoints.JavaLineBreakpointType;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiMethod;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.jetbrains.cidr.execution.RunParameters;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrBreakpointHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AndroidJavaAwareNativeDebugProcess extends AndroidNativeHybridDebugProcessBase {
  private static final Logger LOG = Logger.getInstance(AndroidJavaAwareNativeDebugProcess.class);

  /**
   * Looked up once from the breakpoint-type extension point, and used by both the handler and
   * getJavaBreakpointTypes.
   */
  private static final XBreakpointType<?, ?> JAVA_LINE_BP_TYPE =
    XBreakpointType.EXTENSION_POINT_NAME.findExtension(JavaLineBreakpointType.class);

  /**
   * A step-in stop inside one of these ART functions is treated like entering one of the called
   * Java methods.
   */
  private static final Set<String> ART_INTERNAL_FUNCTIONS =
    ImmutableSet.of("art_quick_to_interpreter_bridge", "art_quick_generic_jni_trampoline");
  /**
   * Lets the CIDR breakpoint machinery handle Java line breakpoints in this process.
   */
  private final CidrBreakpointHandler myJavaLineBreakpointHandler;
  /**
   * True only from startStepInto until the next other action, and read when the debugger stops.
   */
  private boolean myLastActionStepIn = false;

  public AndroidJavaAwareNativeDebugProcess(@NotNull String sessionId,
                                            @NotNull RunParameters parameters,
                                            @NotNull XDebugSession session,
                                            @NotNull TextConsoleBuilder consoleBuilder,
                                            @NotNull ConsolePrinter printer,
                                            @NotNull SessionStarter sessionStarter,
                                            @Nullable JdwpConnector jdwpConnector,
                                            @NotNull Client client,
                                            @NotNull ProgressReporter progressReporter,
                                            boolean detachOnStop)
    throws ExecutionException {
    super(sessionId,
          parameters,
          session,
          consoleBuilder,
          printer,
          sessionStarter,
          jdwpConnector,
          client,
          progressReporter,
          detachOnStop);
    // Created after super because the handler needs this process instance.
    myJavaLineBreakpointHandler = new CidrBreakpointHandler(this, getJavaLineBreakpointTypeClass());
  }

  private static Class<? extends XLineBreakpointType<XBreakpointProperties>> getJavaLineBreakpointTypeClass() {
    // The unchecked cast uses the runtime class of the extension instance found above.
    return (Class<? extends XLineBreakpointType<XBreakpointProperties>>)JAVA_LINE_BP_TYPE.getClass();
  }

  @NotNull
  public static Set<XBreakpointType<?, ?>> getJavaBreakpointTypes() {
    // Returns a new mutable set with the single Java line breakpoint type on every call.
    return Sets.newHashSet(JAVA_LINE_BP_TYPE);
  }

  @NotNull
  @Override
  public XBreakpointHandler<?>[] getBreakpointHandlers() {
    ArrayList<XBreakpointHandler<?>> handlerList = new ArrayList<>();
    Collections.addAll(handlerList, super.getBreakpointHandlers());
    // The Java line handler goes after all of the superclass's handlers.
    handlerList.add(myJavaLineBreakpointHandler);
    return handlerList.toArray(new XBreakpointHandler[handlerList.size()]);
  }

  @Override
  public void startPausing() {
    // The flag is cleared before pausing, so the resulting stop is not treated as a step in.
    startNonStepInAction();
    super.startPausing();
  }

  public void startStepInto(XSuspendContext context) {
    myLastActionStepIn = true;
    // Sends LLDB's step with avoid-no-debug turned off, so the step can stop in frames without
    // debug info, such as ART bridges; the context is ignored.
    executeConsoleCommand("step -a false");
  }

  public void startForceStepInto(@Nullable XSuspendContext context) {
    // Forced step into behaves the same as an ordinary step into.
    startStepInto(context);
  }

  @Override
  public void startStepOver(@Nullable XSuspendContext context) {
    startNonStepInAction();
    super.startStepOver(context);
  }

  @Override
  public void startStepOut(@Nullable XSuspendContext context) {
    startNonStepInAction();
    super.startStepOut(context);
  }

  @Override
  public void runToPosition(@NotNull XSourcePosition position, @Nullable XSuspendContext context) {
    startNonStepInAction();
    super.runToPosition(position, context);
  }

  @Override
  public void resume(@Nullable XSuspendContext context) {
    startNonStepInAction();
    super.resume(context);
  }

  @Override
  public void handleInterrupted(@NotNull DebuggerDriver.StopPlace stopPlace) {
    // If handleStepIn returns true it has already resumed or stepped out, so the stop is not
    // reported to the session.
    if (myLastActionStepIn && handleStepIn(stopPlace.thread.getId())) {
      // Step in handling has taken over this stop.
    } else {
      super.handleInterrupted(stopPlace);
    }
  }

  private void startNonStepInAction() {
    myLastActionStepIn = false;
    // Drops breakpoints left by an earlier step in, so they cannot stop a later run or step.
    removeAllStepIntoNativeBreakpoints();
  }

  /**
   * Handles a stop after a step in whose caller frame is in a Java file. Tries to continue to the native
   * implementation of a method called from the caller's line, or steps out of a frame without source.
   * Returns false if the stop should be handled normally.
   */
  private boolean handleStepIn(final long tid) {
    // Blocks on futures filled by the command queue, so waiting on the dispatch thread is ruled
    // out.
    assert (!getApp().isDispatchThread());

    final FutureResult<List<LLFrame>> framesFuture = new FutureResult<>();

    postCommand(new CidrDebugProcess.VoidDebuggerCommand() {
      @Override
      public void run(@NotNull DebuggerDriver driver) {
        try {
          // Asks for two frames starting at index 0: the stop frame and its caller.
          framesFuture.set(driver.getFrames(tid, 0, 2).list);
        }
        catch (Throwable t) {
          framesFuture.setException(t);
        }
      }
    });

    List<LLFrame> frames = null;
    try {
      frames = framesFuture.get();
    }
    catch (java.util.concurrent.ExecutionException | InterruptedException e) {
      // On failure frames stays null and the stop is handled normally.
      LOG.warn(e.getMessage());
    }

    if (frames == null) {
      return false;
    }

    // A stop in the outermost frame has no caller to inspect.
    if (frames.size() < 2) {
      return false;
    }

    LLFrame frame = frames.get(0);
    LLFrame callerFrame = frames.get(1);

    // Only callers in Java source get the special step-in handling.
    if (callerFrame.getFile() == null || !callerFrame.getFile().endsWith(".java")) {
      return false;
    }
    Set<String> methods = Sets.newHashSet();
    // For example, if the caller's line is nativeFoo(x), methods becomes {"nativeFoo"}, and an
    // empty or unresolvable result falls back to a normal stop.
    if (!getPossiblyCalledMethods(callerFrame, methods)) {
      return false;
    }

    // For example, a stop in art_quick_generic_jni_trampoline or in "nativeFoo" sets breakpoints
    // on "nativeFoo" and resumes, and if the resume fails it steps out instead.
    if (ART_INTERNAL_FUNCTIONS.contains(frame.getFunction()) || methods.contains(frame.getFunction())) {
      // Stopped in an ART bridge or in a function named like a called Java method.
      return setStepInBreakpointsAndResume(methods, tid) || checkedStepOut();
    } else {
      if (frame.getFile() != null && !frame.getFile().isEmpty()) {
        // The stop frame has a source file, so stop there normally.
        return false;
      } else {
        // No source for the stop frame, step out of it.
        return checkedStepOut();
      }
    }
  }

  private boolean getPossiblyCalledMethods(@NotNull LLFrame frame, @NotNull final Set<String> methodNames) {
    if (frame.getFile() == null) {
      return false;
    }

    VirtualFile vFile = LocalFileSystem.getInstance().findFileByPath(frame.getFile());
    XSourcePosition pos = XDebuggerUtil.getInstance().createPosition(vFile, frame.getLine());

    // If no source position can be built for the file and line, there are no methods to look up.
    if (pos == null) {
      return false;
    }
    final List<PsiMethod> methods = Lists.newLinkedList();
    // PSI is read inside a read action; runReadAction runs synchronously, so methods is filled
    // before the check below.
    getApp().runReadAction(() -> {
      MethodCollector collector = new MethodCollector(getProject(), pos);
      methods.addAll(collector.getMethods());
    });
    if (methods.isEmpty()) {
      return false;
    }
    for (PsiMethod method : methods) {
      // Only names are kept, so overloads collapse into one entry in the set.
      methodNames.add(method.getName());
    }
    return true;
  }

  private boolean setStepInBreakpointsAndResume(@NotNull Set<String> methodNames, long tid) {
    for (String method : methodNames) {
      // Each breakpoint is registered for thread tid, and startNonStepInAction removes them on the
      // next other action.
      registerStepIntoNativeBreakpoint(method, tid);
    }
    // Resume through the command queue and wait for the result.
    final FutureResult<Boolean> retFuture = new FutureResult<>();
    postCommand(new CidrDebugProcess.VoidDebuggerCommand() {
      @Override
      public void run(@NotNull DebuggerDriver driver) {
        try {
          // The driver's resume result becomes the return value.
          retFuture.set(driver.resume());
        }
        catch (Throwable t) {
          retFuture.setException(t);
        }
      }
    });

    try {
      return retFuture.get();
    }
    catch (java.util.concurrent.ExecutionException | InterruptedException e) {
      LOG.warn(e.getMessage());
    }
    // Returning false here lets handleStepIn try checkedStepOut next.
    return false;
  }

  private boolean checkedStepOut() {
    final FutureResult<Boolean> res = new FutureResult<>();

    postCommand(new CidrDebugProcess.VoidDebuggerCommand() {
      @Override
      public void run(@NotNull DebuggerDriver driver) {
        try {
          driver.stepOut();
          // True is set only if stepOut returned without throwing.
          res.set(true);
        }
        catch (Throwable t) {
          res.setException(t);
        }
      }
    });

    try {
      return res.get();
    }
    catch (java.util.concurrent.ExecutionException | InterruptedException e) {
      LOG.warn(e.getMessage());
    }
    return false;
  }
}
