package example;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.CxxCallbackImpl;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.mockito.MockedStatic;
import org.robolectric.RuntimeEnvironment;

/**
 * Does React Native's part where its JS and C++ sides can't run: an active React context on
 * Robolectric's application that records device events, JS maps and arrays kept in Java, promises
 * that keep how they were settled, and the TurboModule event emitter that RN's C++ side sets.
 */
public final class ReactHost implements AutoCloseable {
  public final List<String> events = new ArrayList<>();
  public final BridgeReactContext context = new BridgeReactContext(RuntimeEnvironment.getApplication()) {
    @Override
    public boolean hasActiveReactInstance() {
      return true;
    }

    @Override
    public void emitDeviceEvent(String eventName, Object params) {
      event(eventName + " " + params);
    }
  };
  /** "resolve" or "reject", and the arguments, of the promise settled last. */
  public String outcome;
  public List<Object> settled;

  private final boolean print;
  private final MockedStatic<Arguments> arguments = mockStatic(Arguments.class);

  public ReactHost(boolean print) {
    this.print = print;
    arguments.when(Arguments::createMap).thenAnswer(i -> new JavaOnlyMap());
    arguments.when(Arguments::createArray).thenAnswer(i -> new JavaOnlyArray());
  }

  public Promise promise(String call) {
    return mock(Promise.class, invocation -> {
      outcome = invocation.getMethod().getName();
      settled = Arrays.asList(invocation.getArguments());
      if (print) System.out.println(call + ": " + outcome + " " + settled);
      return null;
    });
  }

  /** The value the last promise resolved with, or the code it rejected with. */
  public Object value() {
    return settled.isEmpty() ? null : settled.get(0);
  }

  public void recordEmitter(BaseJavaModule module) throws ReflectiveOperationException {
    Field field = BaseJavaModule.class.getDeclaredField("mEventEmitterCallback");
    field.setAccessible(true);
    field.set(module, mock(CxxCallbackImpl.class, invocation -> {
      event("emit " + invocation.getArgument(0));
      return null;
    }));
  }

  private void event(String event) {
    events.add(event);
    if (print) System.out.println("event " + event);
  }

  @Override
  public void close() {
    arguments.close();
  }
}
