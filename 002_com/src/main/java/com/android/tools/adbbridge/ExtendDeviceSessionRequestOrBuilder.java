/*
 * Read-only accessors shared by a session-extension request and its builder: a name, plus an
 * expiration set as either a relative duration or an absolute timestamp.
 */
package com.android.tools.adbbridge;

import com.android.tools.idea.protobuf.ByteString;
import com.android.tools.idea.protobuf.Duration;
import com.android.tools.idea.protobuf.DurationOrBuilder;
import com.android.tools.idea.protobuf.Timestamp;
import com.android.tools.idea.protobuf.TimestampOrBuilder;

@Deprecated
public interface ExtendDeviceSessionRequestOrBuilder
    extends com.android.tools.idea.protobuf.MessageOrBuilder {

  String getName();

  /**
   * Returns the name as its UTF-8 encoded bytes rather than a decoded string.
   */
  ByteString getNameBytes();

  boolean hasTtl();

  Duration getTtl();

  DurationOrBuilder getTtlOrBuilder();

  boolean hasExpireTime();

  Timestamp getExpireTime();

  TimestampOrBuilder getExpireTimeOrBuilder();

  /** Tells which of ttl or expire_time is set. */
  com.android.tools.adbbridge.ExtendDeviceSessionRequest.ExpirationCase getExpirationCase();
}
