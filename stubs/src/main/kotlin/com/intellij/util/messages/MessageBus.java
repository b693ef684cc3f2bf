// Stand-in for the core's MessageBus, whose copy lacks connecting for as long as a coroutine scope lives.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.JobKt;

public interface MessageBus extends Disposable {
  MessageBusConnection connect();

  SimpleMessageBusConnection simpleConnect();

  MessageBusConnection connect(Disposable parentDisposable);

  <L> L syncPublisher(Topic<L> topic);

  @Override
  void dispose();

  /** A connection that ends when [coroutineScope] does. */
  default SimpleMessageBusConnection connect(CoroutineScope coroutineScope) {
    MessageBusConnection connection = connect();
    JobKt.getJob(coroutineScope.getCoroutineContext()).invokeOnCompletion(cause -> {
      connection.dispose();
      return kotlin.Unit.INSTANCE;
    });
    return connection;
  }
}
