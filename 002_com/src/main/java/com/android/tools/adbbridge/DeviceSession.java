/*
 * Holds a protocol buffer message for a device session and reads and writes it in the binary wire
 * format. The message carries a name, a display name, a numeric state, a state message, an ordered
 * list of state-change events, connection details, a start time, a creation time, an inactivity
 * timeout, a billing duration and a device list. It also carries at most one of two expiration
 * forms: an absolute expire time or a TTL duration. Bytes come in through the static parseFrom
 * methods, which go to PARSER; its parsePartialFrom runs the private stream constructor, which
 * reads tagged fields until the input ends. Bytes go out through writeTo, whose exact length
 * getSerializedSize computes and caches. Builders collect values, sometimes through nested field
 * builders created on demand, and buildPartial copies them into a new message; toBuilder and
 * mergeFrom go the other way, and the nested SessionStateEvent type repeats the same pattern on
 * three fields.
 */
package com.android.tools.adbbridge;

import com.android.tools.idea.protobuf.CodedInputStream;
import com.android.tools.idea.protobuf.CodedOutputStream;
import com.android.tools.idea.protobuf.ExtensionRegistryLite;
import com.android.tools.idea.protobuf.GeneratedMessageV3;
import com.android.tools.idea.protobuf.InvalidProtocolBufferException;
import com.android.tools.idea.protobuf.Message;
import com.android.tools.idea.protobuf.MessageOrBuilder;
import com.android.tools.idea.protobuf.ProtocolMessageEnum;
import com.android.tools.idea.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Protobuf type {@code google.devtools.testing.v1.DeviceSession}
 */
public final class DeviceSession extends GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:google.devtools.testing.v1.DeviceSession)
    DeviceSessionOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use DeviceSession.newBuilder() to construct.
  private DeviceSession(GeneratedMessageV3.Builder<?> builder) {
    // Hands the builder to the base class only; buildPartial assigns every field of the new
    // message right after this constructor returns.
    super(builder);
  }
  /**
   * Gives each field its proto3 default: empty strings, state number 0 and the shared empty event
   * list. The message-typed fields stay null, and null is how every has-method here detects an
   * absent field. DEFAULT_INSTANCE, newInstance and the stream constructor all start from this
   * state.
   */
  private DeviceSession() {
    name_ = "";
    displayName_ = "";
    sessionState_ = 0;
    stateMessage_ = "";
    sessionStateEvents_ = java.util.Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Returns a blank instance built by the no-argument constructor, so every field holds its
    // default and no message-typed field is set.
    return new DeviceSession();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    // Returns the fields whose tags the parse switch did not match. writeTo appends them after the
    // known fields, so such fields survive a parse followed by a write.
    return this.unknownFields;
  }
  private DeviceSession(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the default constructor first, so any field missing from the input keeps its default
    // instead of staying null.
    this();
    // Rejects a null registry before any bytes are read, because each nested readMessage call
    // below passes the registry on.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 records whether sessionStateEvents_ has been swapped from the shared empty list set
    // by this() to a private ArrayList. The shared list cannot take elements, so the first event
    // must replace it.
    int mutable_bitField0_ = 0;
    // Unknown fields are gathered in a local builder and only stored in the finally block, so the
    // set is assigned whether parsing succeeds or fails.
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      // Each loop pass reads one tag: the field number shifted left three bits, OR the wire type.
      // For example, tag 10 is (1 << 3) | 2, field 1 with length-delimited type 2, and tag 24 is
      // (3 << 3) | 0, field 3 as a varint.
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          // readTag returns 0 at the end of the input, and that is the only normal way the loop
          // stops.
          case 0:
            done = true;
            break;
          // Tag 10 is field 1, name, as a length-delimited string. readStringRequireUtf8 throws on
          // invalid UTF-8, so name_ always holds a decodable String.
          case 10: {
            String s = input.readStringRequireUtf8();

            // A repeated occurrence of a scalar field overwrites the earlier one, so the last
            // value in the stream wins.
            name_ = s;
            break;
          }
          // Tag 18 is (2 << 3) | 2, field 2, display name.
          case 18: {
            String s = input.readStringRequireUtf8();

            displayName_ = s;
            break;
          }
          // Tag 24 is field 3, session state, read as a varint enum number.
          case 24: {
            int rawValue = input.readEnum();


            // The raw number is stored without checking it against SessionState, so a value such
            // as 12 is kept. getSessionState reports it as UNRECOGNIZED, while
            // getSessionStateValue and writeTo keep 12.
            sessionState_ = rawValue;
            break;
          }
          // Tag 34 is (4 << 3) | 2, field 4, connection info, an embedded message.
          case 34: {
            // If connection info was already read earlier in the same stream, its builder is taken
            // before the new value is read. The two occurrences are then merged instead of the
            // second replacing the first: if the first sets one subfield and the second sets
            // another, the result has both.
            ConnectionInfo.Builder subBuilder = null;
            if (connectionInfo_ != null) {
              subBuilder = connectionInfo_.toBuilder();
            }
            connectionInfo_ = input.readMessage(ConnectionInfo.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(connectionInfo_);
              connectionInfo_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 42 is (5 << 3) | 2, field 5, the expire-time member of the expiration oneof.
          case 42: {
            com.android.tools.idea.protobuf.Timestamp.Builder subBuilder = null;
            // Merging happens only when the oneof already holds an expire time (case 5). If it
            // held a TTL (case 13), the Duration is dropped and the new Timestamp simply replaces
            // it.
            if (expirationCase_ == 5) {
              subBuilder = ((com.android.tools.idea.protobuf.Timestamp) expiration_).toBuilder();
            }
            expiration_ =
                input.readMessage(com.android.tools.idea.protobuf.Timestamp.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom((com.android.tools.idea.protobuf.Timestamp) expiration_);
              expiration_ = subBuilder.buildPartial();
            }
            // The case is set only after readMessage returns. A read that throws therefore leaves
            // the earlier case and value in place on the unfinished message.
            expirationCase_ = 5;
            break;
          }
          // Tag 58 is (7 << 3) | 2, field 7, inactivity timeout. No case handles field 6, so such
          // data falls to the default branch.
          case 58: {
            com.android.tools.idea.protobuf.Duration.Builder subBuilder = null;
            if (inactivityTimeout_ != null) {
              subBuilder = inactivityTimeout_.toBuilder();
            }
            inactivityTimeout_ = input.readMessage(com.android.tools.idea.protobuf.Duration.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(inactivityTimeout_);
              inactivityTimeout_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 66 is (8 << 3) | 2, field 8, create time; a repeated occurrence is merged the same
          // way as connection info.
          case 66: {
            com.android.tools.idea.protobuf.Timestamp.Builder subBuilder = null;
            if (createTime_ != null) {
              subBuilder = createTime_.toBuilder();
            }
            createTime_ = input.readMessage(com.android.tools.idea.protobuf.Timestamp.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(createTime_);
              createTime_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 74 is (9 << 3) | 2, field 9, active start time.
          case 74: {
            com.android.tools.idea.protobuf.Timestamp.Builder subBuilder = null;
            if (activeStartTime_ != null) {
              subBuilder = activeStartTime_.toBuilder();
            }
            activeStartTime_ = input.readMessage(com.android.tools.idea.protobuf.Timestamp.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(activeStartTime_);
              activeStartTime_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 82 is (10 << 3) | 2, field 10, total billing duration.
          case 82: {
            com.android.tools.idea.protobuf.Duration.Builder subBuilder = null;
            if (totalBillingDuration_ != null) {
              subBuilder = totalBillingDuration_.toBuilder();
            }
            totalBillingDuration_ = input.readMessage(com.android.tools.idea.protobuf.Duration.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(totalBillingDuration_);
              totalBillingDuration_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 90 is (11 << 3) | 2, field 11, state message, checked for UTF-8 like the other
          // strings.
          case 90: {
            String s = input.readStringRequireUtf8();

            stateMessage_ = s;
            break;
          }
          // Tag 98 is (12 << 3) | 2, field 12, the device list, merged if it appears more than
          // once.
          case 98: {
            TestExecution.AndroidDeviceList.Builder subBuilder = null;
            if (androidDeviceList_ != null) {
              subBuilder = androidDeviceList_.toBuilder();
            }
            androidDeviceList_ = input.readMessage(TestExecution.AndroidDeviceList.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(androidDeviceList_);
              androidDeviceList_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 106 is (13 << 3) | 2, field 13, the TTL member of the expiration oneof. It merges
          // only into an existing TTL; an expire time already held is discarded.
          case 106: {
            com.android.tools.idea.protobuf.Duration.Builder subBuilder = null;
            if (expirationCase_ == 13) {
              subBuilder = ((com.android.tools.idea.protobuf.Duration) expiration_).toBuilder();
            }
            expiration_ =
                input.readMessage(com.android.tools.idea.protobuf.Duration.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom((com.android.tools.idea.protobuf.Duration) expiration_);
              expiration_ = subBuilder.buildPartial();
            }
            expirationCase_ = 13;
            break;
          }
          // Tag 114 is (14 << 3) | 2, field 14. Each occurrence adds one SessionStateEvent at the
          // end, so the list keeps stream order and duplicates stay.
          case 114: {
            // On the first event, the shared empty list is replaced by an ArrayList and bit 0x1 is
            // set, so later events add to that same list.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              sessionStateEvents_ = new ArrayList<SessionStateEvent>();
              mutable_bitField0_ |= 0x00000001;
            }
            sessionStateEvents_.add(
                input.readMessage(SessionStateEvent.parser(), extensionRegistry));
            break;
          }
          default: {
            // Any other tag goes to parseUnknownField, which stores it in unknownFields. A false
            // result ends the loop without reading further.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the fields read so far to the exception, so a caller can still recover the
      // partial message.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Other I/O failures are wrapped the same way, so callers only have to catch
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure. Only a list this parse created is wrapped read-only; the
      // default empty list needs no wrapping, since nothing can be added to it.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        sessionStateEvents_ = java.util.Collections.unmodifiableList(sessionStateEvents_);
      }
      // Stores the collected unknown fields even after an error, so the unfinished message
      // attached to the exception is complete as far as it got.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.android.tools.idea.protobuf.Descriptors.Descriptor
      getDescriptor() {
    // Returns the message descriptor held by DirectAccessServiceProto. SessionState.getDescriptor
    // and reflective access both start from it.
    return DirectAccessServiceProto.internal_static_google_devtools_testing_v1_DeviceSession_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Prepares the reflective accessor table for this class and its Builder on first use, so
    // descriptor-based getField and setField calls can reach the fields.
    return DirectAccessServiceProto.internal_static_google_devtools_testing_v1_DeviceSession_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            DeviceSession.class, DeviceSession.Builder.class);
  }

  /**
   * Protobuf enum {@code google.devtools.testing.v1.DeviceSession.SessionState}
   */
  public enum SessionState
      implements ProtocolMessageEnum {
    /**
     * <code>SESSION_STATE_UNSPECIFIED = 0;</code>
     */
    SESSION_STATE_UNSPECIFIED(0),
    /**
     * <code>REQUESTED = 1;</code>
     */
    REQUESTED(1),
    /**
     * <code>PENDING = 2;</code>
     */
    PENDING(2),
    /**
     * <code>ACTIVE = 3;</code>
     */
    ACTIVE(3),
    /**
     * <code>TIMEOUT = 4;</code>
     */
    TIMEOUT(4),
    /**
     * <code>FINISHED = 5;</code>
     */
    FINISHED(5),
    /**
     * <code>FAILED = 6;</code>
     */
    FAILED(6),
    /**
     * <code>ERROR = 7;</code>
     */
    ERROR(7),
    /**
     * Stands for any wire number outside 0 through 7. It has no real number and no descriptor
     * entry, which is why getNumber and getValueDescriptor throw for it.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>SESSION_STATE_UNSPECIFIED = 0;</code>
     */
    public static final int SESSION_STATE_UNSPECIFIED_VALUE = 0;
    /**
     * <code>REQUESTED = 1;</code>
     */
    public static final int REQUESTED_VALUE = 1;
    /**
     * <code>PENDING = 2;</code>
     */
    public static final int PENDING_VALUE = 2;
    /**
     * <code>ACTIVE = 3;</code>
     */
    public static final int ACTIVE_VALUE = 3;
    /**
     * <code>TIMEOUT = 4;</code>
     */
    public static final int TIMEOUT_VALUE = 4;
    /**
     * <code>FINISHED = 5;</code>
     */
    public static final int FINISHED_VALUE = 5;
    /**
     * <code>FAILED = 6;</code>
     */
    public static final int FAILED_VALUE = 6;
    /**
     * <code>ERROR = 7;</code>
     */
    public static final int ERROR_VALUE = 7;


    public final int getNumber() {
      // UNRECOGNIZED's -1 is not a real wire value, so asking for its number throws rather than
      // returning something that would serialize wrongly.
      if (this == UNRECOGNIZED) {
        throw new IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static SessionState valueOf(int value) {
      // Same lookup as forNumber; kept as a second name for the int lookup.
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static SessionState forNumber(int value) {
      // Maps a wire number to its constant and returns null for anything else, such as 8 or -1,
      // never UNRECOGNIZED. Every getter in this class turns that null into UNRECOGNIZED itself.
      switch (value) {
        case 0: return SESSION_STATE_UNSPECIFIED;
        case 1: return REQUESTED;
        case 2: return PENDING;
        case 3: return ACTIVE;
        case 4: return TIMEOUT;
        case 5: return FINISHED;
        case 6: return FAILED;
        case 7: return ERROR;
        default: return null;
      }
    }

    public static com.android.tools.idea.protobuf.Internal.EnumLiteMap<SessionState>
        internalGetValueMap() {
      // Returns a lookup object that passes numbers to forNumber, so it also yields null for
      // numbers it does not know.
      return internalValueMap;
    }
    private static final com.android.tools.idea.protobuf.Internal.EnumLiteMap<
        SessionState> internalValueMap =
          new com.android.tools.idea.protobuf.Internal.EnumLiteMap<SessionState>() {
            public SessionState findValueByNumber(int number) {
              return SessionState.forNumber(number);
            }
          };

    public final com.android.tools.idea.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Descriptor values are looked up by ordinal(), so the order in which the constants are
      // declared must match the order of the descriptor's values. UNRECOGNIZED comes last, with
      // ordinal 8 and no entry, hence the guard.
      if (this == UNRECOGNIZED) {
        throw new IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.android.tools.idea.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final com.android.tools.idea.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      // The state enum is the first enum type, index 0, declared within the DeviceSession message
      // descriptor.
      return DeviceSession.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * A values() copy cached once, because each values() call allocates a new array.
     */
    private static final SessionState[] VALUES = values();

    public static SessionState valueOf(
        com.android.tools.idea.protobuf.Descriptors.EnumValueDescriptor desc) {
      // A descriptor from another enum type is rejected, because its index would point to an
      // unrelated constant here.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // Index -1 is treated as an unknown value and maps to UNRECOGNIZED; any other index selects
      // the constant at that ordinal.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      return VALUES[desc.getIndex()];
    }

    /**
     * The wire number given to each constant; -1 for UNRECOGNIZED.
     */
    private final int value;

    private SessionState(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:google.devtools.testing.v1.DeviceSession.SessionState)
  }

  /**
   * Read-side interface shared by SessionStateEvent and its Builder, so code can read an event
   * from either a built message or a builder being filled.
   */
  public interface SessionStateEventOrBuilder extends
      // @@protoc_insertion_point(interface_extends:google.devtools.testing.v1.DeviceSession.SessionStateEvent)
      MessageOrBuilder {

    /**
     * <code>.google.devtools.testing.v1.DeviceSession.SessionState session_state = 1;</code>
     * @return The enum numeric value on the wire for sessionState.
     */
    int getSessionStateValue();
    /**
     * <code>.google.devtools.testing.v1.DeviceSession.SessionState session_state = 1;</code>
     * @return The sessionState.
     */
    DeviceSession.SessionState getSessionState();

    /**
     * <code>.google.protobuf.Timestamp event_time = 2;</code>
     * @return Whether the eventTime field is set.
     */
    boolean hasEventTime();
    /**
     * <code>.google.protobuf.Timestamp event_time = 2;</code>
     * @return The eventTime.
     */
    com.android.tools.idea.protobuf.Timestamp getEventTime();
    /**
     * <code>.google.protobuf.Timestamp event_time = 2;</code>
     */
    com.android.tools.idea.protobuf.TimestampOrBuilder getEventTimeOrBuilder();

    /**
     * <code>string state_message = 3;</code>
     * @return The stateMessage.
     */
    String getStateMessage();
    /**
     * <code>string state_message = 3;</code>
     * @return The bytes for stateMessage.
     */
    com.android.tools.idea.protobuf.ByteString
        getStateMessageBytes();
  }
  /**
   * Protobuf type {@code google.devtools.testing.v1.DeviceSession.SessionStateEvent}
   */
  public static final class SessionStateEvent extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:google.devtools.testing.v1.DeviceSession.SessionStateEvent)
      SessionStateEventOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use SessionStateEvent.newBuilder() to construct.
    private SessionStateEvent(GeneratedMessageV3.Builder<?> builder) {
      // Builder-based constructor; the builder's buildPartial then copies the three fields into
      // the new event.
      super(builder);
    }
    /**
     * Defaults are state 0 and an empty message; eventTime_ stays null, meaning not set.
     */
    private SessionStateEvent() {
      sessionState_ = 0;
      stateMessage_ = "";
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      // Blank event from the default constructor.
      return new SessionStateEvent();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      // Returns unknown fields kept from parsing, which writeTo emits again after the known
      // fields.
      return this.unknownFields;
    }
    private SessionStateEvent(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // The event stream constructor follows the same pattern as the outer one, but has no
      // repeated field and therefore no list-tracking bits.
      this();
      // A null registry is rejected up front, before any tag is read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            // Tag 0 means end of input and stops the loop.
            case 0:
              done = true;
              break;
            // Tag 8 is (1 << 3) | 0, field 1, the session state as a varint. Here the state is
            // field 1, whereas in DeviceSession it is field 3.
            case 8: {
              int rawValue = input.readEnum();

              // Stored without range checking; an unknown number survives and reads back as
              // UNRECOGNIZED.
              sessionState_ = rawValue;
              break;
            }
            // Tag 18 is (2 << 3) | 2, field 2, event time. A second occurrence is merged into the
            // first instead of replacing it.
            case 18: {
              com.android.tools.idea.protobuf.Timestamp.Builder subBuilder = null;
              if (eventTime_ != null) {
                subBuilder = eventTime_.toBuilder();
              }
              eventTime_ = input.readMessage(com.android.tools.idea.protobuf.Timestamp.parser(), extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(eventTime_);
                eventTime_ = subBuilder.buildPartial();
              }

              break;
            }
            // Tag 26 is (3 << 3) | 2, field 3, the state message, which must be valid UTF-8.
            case 26: {
              String s = input.readStringRequireUtf8();

              stateMessage_ = s;
              break;
            }
            default: {
              // Unknown tags are kept in unknownFields; a false return stops parsing.
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Adds the partly filled event to the exception for callers that want it.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(this);
      } finally {
        // Unknown fields are stored on both success and failure paths.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final com.android.tools.idea.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Event descriptor from DirectAccessServiceProto, distinct from the outer message's
      // descriptor.
      return DirectAccessServiceProto.internal_static_google_devtools_testing_v1_DeviceSession_SessionStateEvent_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Lazily initialized accessor table tying the event class and its Builder to the descriptor
      // fields.
      return DirectAccessServiceProto.internal_static_google_devtools_testing_v1_DeviceSession_SessionStateEvent_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              SessionStateEvent.class, SessionStateEvent.Builder.class);
    }

    /**
     * Field numbers are also mixed into hashCode, so equal values in different fields hash
     * differently.
     */
    public static final int SESSION_STATE_FIELD_NUMBER = 1;
    private int sessionState_;
    /**
     * <code>.google.devtools.testing.v1.DeviceSession.SessionState session_state = 1;</code>
     * @return The enum numeric value on the wire for sessionState.
     */
    @Override public int getSessionStateValue() {
      // Returns the stored wire number exactly, including numbers SessionState does not know.
      return sessionState_;
    }
    /**
     * <code>.google.devtools.testing.v1.DeviceSession.SessionState session_state = 1;</code>
     * @return The sessionState.
     */
    @Override public DeviceSession.SessionState getSessionState() {
      // An unknown number makes the lookup return null, which is reported as UNRECOGNIZED. For
      // example, a stored 9 gives UNRECOGNIZED here while getSessionStateValue still returns 9.
      DeviceSession.SessionState result = DeviceSession.SessionState.valueOf(sessionState_);
      return result == null ? DeviceSession.SessionState.UNRECOGNIZED : result;
    }

    public static final int EVENT_TIME_FIELD_NUMBER = 2;
    private com.android.tools.idea.protobuf.Timestamp eventTime_;
    /**
     * <code>.google.protobuf.Timestamp event_time = 2;</code>
     * @return Whether the eventTime field is set.
     */
    @Override
    public boolean hasEventTime() {
      // Presence is tracked by null alone; a Timestamp set to its default values still counts as
      // present.
      return eventTime_ != null;
    }
    /**
     * <code>.google.protobuf.Timestamp event_time = 2;</code>
     * @return The eventTime.
     */
    @Override
    public com.android.tools.idea.protobuf.Timestamp getEventTime() {
      // Never returns null: an absent time reads as the default Timestamp, so use hasEventTime to
      // tell absent from zero.
      return eventTime_ == null ? com.android.tools.idea.protobuf.Timestamp.getDefaultInstance() : eventTime_;
    }
    /**
     * <code>.google.protobuf.Timestamp event_time = 2;</code>
     */
    @Override
    public com.android.tools.idea.protobuf.TimestampOrBuilder getEventTimeOrBuilder() {
      // A built Timestamp is its own OrBuilder, so this returns the same object as getEventTime.
      return getEventTime();
    }

    public static final int STATE_MESSAGE_FIELD_NUMBER = 3;
    /**
     * Holds either a String, as set by parsing, or a ByteString. The two getters below convert
     * between the forms and cache the result here; volatile makes the cached swap visible to other
     * threads.
     */
    private volatile Object stateMessage_;
    /**
     * <code>string state_message = 3;</code>
     * @return The stateMessage.
     */
    @Override
    public String getStateMessage() {
      Object ref = stateMessage_;
      // A String is returned as is; a ByteString is decoded once and the String replaces it, so
      // later calls skip decoding.
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.android.tools.idea.protobuf.ByteString bs =
            (com.android.tools.idea.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        stateMessage_ = s;
        return s;
      }
    }
    /**
     * <code>string state_message = 3;</code>
     * @return The bytes for stateMessage.
     */
    @Override
    public com.android.tools.idea.protobuf.ByteString
        getStateMessageBytes() {
      Object ref = stateMessage_;
      // The converse: a String is encoded once to UTF-8 bytes and cached, which writeTo and
      // getSerializedSize rely on when checking for emptiness.
      if (ref instanceof String) {
        com.android.tools.idea.protobuf.ByteString b =
            com.android.tools.idea.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        stateMessage_ = b;
        return b;
      } else {
        return (com.android.tools.idea.protobuf.ByteString) ref;
      }
    }

    /**
     * -1 means not yet computed, 1 means initialized, 0 means not. With no required fields,
     * isInitialized always stores 1.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Fields equal to their proto3 default are skipped: state 0, a null event time and an empty
      // message produce no bytes. The default event therefore writes nothing but its unknown
      // fields.
      if (sessionState_ != DeviceSession.SessionState.SESSION_STATE_UNSPECIFIED.getNumber()) {
        output.writeEnum(1, sessionState_);
      }
      if (eventTime_ != null) {
        output.writeMessage(2, getEventTime());
      }
      // The emptiness check goes through getStateMessageBytes, which leaves the field cached as
      // bytes before writeString uses it.
      if (!getStateMessageBytes().isEmpty()) {
        GeneratedMessageV3.writeString(output, 3, stateMessage_);
      }
      // Unknown fields go last, after the known fields in field-number order.
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // -1 means not yet measured. The size is computed once and cached, and it applies the same
      // skip rules as writeTo so that length prefixes written by an enclosing message match the
      // bytes actually written.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (sessionState_ != DeviceSession.SessionState.SESSION_STATE_UNSPECIFIED.getNumber()) {
        size += CodedOutputStream
          .computeEnumSize(1, sessionState_);
      }
      if (eventTime_ != null) {
        size += CodedOutputStream.computeMessageSize(2, getEventTime());
      }
      if (!getStateMessageBytes().isEmpty()) {
        size += GeneratedMessageV3.computeStringSize(3, stateMessage_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      // For a non-event argument, comparison is left to the base class's descriptor-based equals.
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof SessionStateEvent)) {
        return super.equals(obj);
      }
      SessionStateEvent other = (SessionStateEvent) obj;

      // Compares raw state numbers, so two different unknown numbers are unequal even though both
      // read as UNRECOGNIZED.
      if (sessionState_ != other.sessionState_) return false;
      // Presence is compared before value, so an unset event time and one set to the default
      // Timestamp are unequal.
      if (hasEventTime() != other.hasEventTime()) return false;
      if (hasEventTime()) {
        if (!getEventTime()
            .equals(other.getEventTime())) return false;
      }
      // Strings are compared through getStateMessage, so one side holding bytes and the other a
      // String still compare by text.
      if (!getStateMessage()
          .equals(other.getStateMessage())) return false;
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // A cached value of 0 means not yet computed. A hash that happens to equal 0 is therefore
      // recomputed on each call, with the same result.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Starts at 41, mixes in the descriptor, then for each field adds 37 times the running hash
      // plus the field number, then 53 times that plus the value's hash. Event time is mixed in
      // only when present, matching equals, and unknown fields come last.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + SESSION_STATE_FIELD_NUMBER;
      hash = (53 * hash) + sessionState_;
      if (hasEventTime()) {
        hash = (37 * hash) + EVENT_TIME_FIELD_NUMBER;
        hash = (53 * hash) + getEventTime().hashCode();
      }
      hash = (37 * hash) + STATE_MESSAGE_FIELD_NUMBER;
      hash = (53 * hash) + getStateMessage().hashCode();
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static SessionStateEvent parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      // Each parseFrom form passes its input to PARSER, which runs the stream constructor and
      // throws if the bytes are malformed.
      return PARSER.parseFrom(data);
    }
    public static SessionStateEvent parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SessionStateEvent parseFrom(
        com.android.tools.idea.protobuf.ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SessionStateEvent parseFrom(
        com.android.tools.idea.protobuf.ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SessionStateEvent parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SessionStateEvent parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SessionStateEvent parseFrom(InputStream input)
        throws IOException {
      // The InputStream and CodedInputStream forms go through parseWithIOException, so an
      // underlying stream error reaches the caller as IOException instead of being wrapped.
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static SessionStateEvent parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static SessionStateEvent parseDelimitedFrom(InputStream input)
        throws IOException {
      // The delimited forms first read a varint length and then parse exactly that many bytes, so
      // several events can be read one after another from the same stream.
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    public static SessionStateEvent parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static SessionStateEvent parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static SessionStateEvent parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Starting from DEFAULT_INSTANCE.toBuilder gives a plain new Builder with every field at its
      // default.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(SessionStateEvent prototype) {
      // Copies into a new builder each field the prototype has set, using the merge rules of
      // mergeFrom.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance needs no merge, since a new Builder already matches it; any other
      // instance is merged into a fresh builder.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // A builder with a parent reports its changes upward, which lets a nested builder inside a
      // DeviceSession builder mark the outer builder as changed.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code google.devtools.testing.v1.DeviceSession.SessionStateEvent}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:google.devtools.testing.v1.DeviceSession.SessionStateEvent)
        SessionStateEventOrBuilder {
      public static final com.android.tools.idea.protobuf.Descriptors.Descriptor
          getDescriptor() {
        // Same event descriptor as the message's getDescriptor.
        return DirectAccessServiceProto.internal_static_google_devtools_testing_v1_DeviceSession_SessionStateEvent_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        // Reflection table shared with the message class, initialized on first use.
        return DirectAccessServiceProto.internal_static_google_devtools_testing_v1_DeviceSession_SessionStateEvent_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                SessionStateEvent.class, SessionStateEvent.Builder.class);
      }

      // Construct using DeviceSession.SessionStateEvent.newBuilder()
      private Builder() {
        // Gives the base class a chance to set up nested field builders at construction.
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        // Records the parent so that onChanged can notify it when this builder changes.
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        // The flag check has an empty body, so for events nothing is created ahead of time.
        if (com.android.tools.idea.protobuf.GeneratedMessageV3
                .alwaysUseFieldBuilders) {
        }
      }
      @Override
      public Builder clear() {
        // Resets the base-class state first, then every field, so a cleared builder matches a
        // fresh one.
        super.clear();
        sessionState_ = 0;

        // Both branches drop the stored time. The second also discards the nested builder, so the
        // next getEventTimeBuilder starts from an unset field.
        if (eventTimeBuilder_ == null) {
          eventTime_ = null;
        } else {
          eventTime_ = null;
          eventTimeBuilder_ = null;
        }
        stateMessage_ = "";

        return this;
      }

      @Override
      public com.android.tools.idea.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return DirectAccessServiceProto.internal_static_google_devtools_testing_v1_DeviceSession_SessionStateEvent_descriptor;
      }

      @Override
      public SessionStateEvent getDefaultInstanceForType() {
        return SessionStateEvent.getDefaultInstance();
      }

      @Override
      public SessionStateEvent build() {
        // isInitialized on an event always yields true, so the check never throws here and build
        // returns the same result as buildPartial.
        SessionStateEvent result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public SessionStateEvent buildPartial() {
        // Copies the current values into a new event; with a nested time builder active, that
        // builder's built value is used instead of eventTime_.
        SessionStateEvent result = new SessionStateEvent(this);
        result.sessionState_ = sessionState_;
        if (eventTimeBuilder_ == null) {
          result.eventTime_ = eventTime_;
        } else {
          result.eventTime_ = eventTimeBuilder_.build();
        }
        // The message is copied in whichever form it is stored, String or ByteString; the new
        // event converts it on demand.
        result.stateMessage_ = stateMessage_;
        // Informs the base class that a message has been built from this builder.
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        // These overrides call the base class and narrow the return type to this Builder for
        // chaining.
        return super.clone();
      }
      @Override
      public Builder setField(
          com.android.tools.idea.protobuf.Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
          com.android.tools.idea.protobuf.Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          com.android.tools.idea.protobuf.Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          com.android.tools.idea.protobuf.Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          com.android.tools.idea.protobuf.Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        // An event is merged field by field with the typed method below; any other message goes
        // through the base class's descriptor-driven merge.
        if (other instanceof SessionStateEvent) {
          return mergeFrom((SessionStateEvent)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(SessionStateEvent other) {
        // Merging the shared default instance changes nothing, so it returns at once by identity
        // check.
        if (other == SessionStateEvent.getDefaultInstance()) return this;
        // Only non-default values in other are applied. For example, merging state 0 and message
        // "b" into a builder holding state 3 and message "a" leaves state 3 and sets the message
        // to "b".
        if (other.sessionState_ != 0) {
          setSessionStateValue(other.getSessionStateValue());
        }
        // The event time is merged field by field into any existing time rather than replacing it.
        if (other.hasEventTime()) {
          mergeEventTime(other.getEventTime());
        }
        if (!other.getStateMessage().isEmpty()) {
          // Copies the stored object as is, with no conversion between String and bytes.
          stateMessage_ = other.stateMessage_;
          onChanged();
        }
        // Unknown fields from other are added to this builder's set.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        SessionStateEvent parsedMessage = null;
        try {
          // Parses a whole event and merges it in. On a parse error, the partly parsed event is
          // still merged by the finally block before the error is rethrown, with unwrapIOException
          // turning a wrapped stream error back into its IOException.
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (SessionStateEvent) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      /**
       * Builder copy of the state as a raw wire number, starting at 0.
       */
      private int sessionState_ = 0;
      /**
       * <code>.google.devtools.testing.v1.DeviceSession.SessionState session_state = 1;</code>
       * @return The enum numeric value on the wire for sessionState.
       */
      @Override public int getSessionStateValue() {
        return sessionState_;
      }
      /**
       * <code>.google.devtools.testing.v1.DeviceSession.SessionState session_state = 1;</code>
       * @param value The enum numeric value on the wire for sessionState to set.
       * @return This builder for chaining.
       */
      public Builder setSessionStateValue(int value) {
        
        // Accepts any int without a range check; a value such as 42 is kept and reads back as
        // UNRECOGNIZED.
        sessionState_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.google.devtools.testing.v1.DeviceSession.SessionState session_state = 1;</code>
       * @return The sessionState.
       */
      @Override
      public DeviceSession.SessionState getSessionState() {
        DeviceSession.SessionState result = DeviceSession.SessionState.valueOf(sessionState_);
        return result == null ? DeviceSession.SessionState.UNRECOGNIZED : result;
      }
      /**
       * <code>.google.devtools.testing.v1.DeviceSession.SessionState session_state = 1;</code>
       * @param value The sessionState to set.
       * @return This builder for chaining.
       */
      public Builder setSessionState(DeviceSession.SessionState value) {
        // A null state is rejected. Passing UNRECOGNIZED also fails, with
        // IllegalArgumentException, because getNumber throws for it.
        if (value == null) {
          throw new NullPointerException();
        }
        
        sessionState_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.google.devtools.testing.v1.DeviceSession.SessionState session_state = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearSessionState() {
        
        // Resets to 0, which writeTo then skips as the default.
        sessionState_ = 0;
        onChanged();
        return this;
      }

      /**
       * At most one of eventTime_ and eventTimeBuilder_ holds the value. Once the nested builder
       * exists, eventTime_ is set to null and the nested builder owns the value.
       */
      private com.android.tools.idea.protobuf.Timestamp eventTime_;
      private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
          com.android.tools.idea.protobuf.Timestamp, com.android.tools.idea.protobuf.Timestamp.Builder, com.android.tools.idea.protobuf.TimestampOrBuilder> eventTimeBuilder_;
      /**
       * <code>.google.protobuf.Timestamp event_time = 2;</code>
       * @return Whether the eventTime field is set.
       */
      public boolean hasEventTime() {
        // The nested builder's existence alone counts as present, so calling getEventTimeBuilder
        // marks the field as set even if nothing is written into it.
        return eventTimeBuilder_ != null || eventTime_ != null;
      }
      /**
       * <code>.google.protobuf.Timestamp event_time = 2;</code>
       * @return The eventTime.
       */
      public com.android.tools.idea.protobuf.Timestamp getEventTime() {
        if (eventTimeBuilder_ == null) {
          return eventTime_ == null ? com.android.tools.idea.protobuf.Timestamp.getDefaultInstance() : eventTime_;
        } else {
          // With the nested builder active, the value is read from it instead of from eventTime_.
          return eventTimeBuilder_.getMessage();
        }
      }
      /**
       * <code>.google.protobuf.Timestamp event_time = 2;</code>
       */
      public Builder setEventTime(com.android.tools.idea.protobuf.Timestamp value) {
        // Null is rejected only on the direct path; otherwise the value is handed to the nested
        // builder's setMessage.
        if (eventTimeBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          eventTime_ = value;
          onChanged();
        } else {
          eventTimeBuilder_.setMessage(value);
        }

        return this;
      }
      /**
       * <code>.google.protobuf.Timestamp event_time = 2;</code>
       */
      public Builder setEventTime(
          com.android.tools.idea.protobuf.Timestamp.Builder builderForValue) {
        if (eventTimeBuilder_ == null) {
          // The given builder is built right away, so later changes to it do not reach this field.
          eventTime_ = builderForValue.build();
          onChanged();
        } else {
          eventTimeBuilder_.setMessage(builderForValue.build());
        }

        return this;
      }
      /**
       * <code>.google.protobuf.Timestamp event_time = 2;</code>
       */
      public Builder mergeEventTime(com.android.tools.idea.protobuf.Timestamp value) {
        if (eventTimeBuilder_ == null) {
          // An existing time has value's set fields merged over it; an absent time simply takes
          // value.
          if (eventTime_ != null) {
            eventTime_ =
              com.android.tools.idea.protobuf.Timestamp.newBuilder(eventTime_).mergeFrom(value).buildPartial();
          } else {
            eventTime_ = value;
          }
          onChanged();
        } else {
          eventTimeBuilder_.mergeFrom(value);
        }

        return this;
      }
      /**
       * <code>.google.protobuf.Timestamp event_time = 2;</code>
       */
      public Builder clearEventTime() {
        if (eventTimeBuilder_ == null) {
          // Clears the stored time and notifies any parent.
          eventTime_ = null;
          onChanged();
        } else {
          // Dropping the nested builder too means hasEventTime becomes false.
          eventTime_ = null;
          eventTimeBuilder_ = null;
        }

        return this;
      }
      /**
       * <code>.google.protobuf.Timestamp event_time = 2;</code>
       */
      public com.android.tools.idea.protobuf.Timestamp.Builder getEventTimeBuilder() {
        
        // Marks the builder changed before handing out the nested builder, since the caller may
        // edit the time through it at any later point.
        onChanged();
        return getEventTimeFieldBuilder().getBuilder();
      }
      /**
       * <code>.google.protobuf.Timestamp event_time = 2;</code>
       */
      public com.android.tools.idea.protobuf.TimestampOrBuilder getEventTimeOrBuilder() {
        if (eventTimeBuilder_ != null) {
          // Returns the live nested builder when one exists, so reads reflect edits still in
          // progress.
          return eventTimeBuilder_.getMessageOrBuilder();
        } else {
          return eventTime_ == null ?
              com.android.tools.idea.protobuf.Timestamp.getDefaultInstance() : eventTime_;
        }
      }
      /**
       * <code>.google.protobuf.Timestamp event_time = 2;</code>
       */
      private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
          com.android.tools.idea.protobuf.Timestamp, com.android.tools.idea.protobuf.Timestamp.Builder, com.android.tools.idea.protobuf.TimestampOrBuilder> 
          getEventTimeFieldBuilder() {
        // Created on first request from the current time, or the default time if unset, with this
        // builder as parent for change notification. eventTime_ is then set to null so the value
        // has a single owner.
        if (eventTimeBuilder_ == null) {
          eventTimeBuilder_ = new com.android.tools.idea.protobuf.SingleFieldBuilderV3<
              com.android.tools.idea.protobuf.Timestamp, com.android.tools.idea.protobuf.Timestamp.Builder, com.android.tools.idea.protobuf.TimestampOrBuilder>(
                  getEventTime(),
                  getParentForChildren(),
                  isClean());
          eventTime_ = null;
        }
        return eventTimeBuilder_;
      }

      /**
       * Builder copy of the message, in either String or ByteString form, starting empty.
       */
      private Object stateMessage_ = "";
      /**
       * <code>string state_message = 3;</code>
       * @return The stateMessage.
       */
      public String getStateMessage() {
        Object ref = stateMessage_;
        // A ByteString is decoded and the String cached in its place.
        if (!(ref instanceof String)) {
          com.android.tools.idea.protobuf.ByteString bs =
              (com.android.tools.idea.protobuf.ByteString) ref;
          String s = bs.toStringUtf8();
          stateMessage_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string state_message = 3;</code>
       * @return The bytes for stateMessage.
       */
      public com.android.tools.idea.protobuf.ByteString
          getStateMessageBytes() {
        Object ref = stateMessage_;
        // A String is encoded and the bytes cached in its place.
        if (ref instanceof String) {
          com.android.tools.idea.protobuf.ByteString b = 
              com.android.tools.idea.protobuf.ByteString.copyFromUtf8(
                  (String) ref);
          stateMessage_ = b;
          return b;
        } else {
          return (com.android.tools.idea.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>string state_message = 3;</code>
       * @param value The stateMessage to set.
       * @return This builder for chaining.
       */
      public Builder setStateMessage(
          String value) {
        // Null is rejected. An empty string is accepted, but it equals the default and is not
        // written by writeTo.
        if (value == null) {
    throw new NullPointerException();
  }
  
        stateMessage_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string state_message = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearStateMessage() {
        
        // Resets to the default instance's value, the empty string.
        stateMessage_ = getDefaultInstance().getStateMessage();
        onChanged();
        return this;
      }
      /**
       * <code>string state_message = 3;</code>
       * @param value The bytes for stateMessage to set.
       * @return This builder for chaining.
       */
      public Builder setStateMessageBytes(
          com.android.tools.idea.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  // Bytes that are not valid UTF-8 are rejected here, so getStateMessage can always decode what is
  // stored.
  checkByteStringIsUtf8(value);
        
        stateMessage_ = value;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        // Calls the base class; final, so subclasses cannot change how unknown fields are replaced
        // or merged.
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:google.devtools.testing.v1.DeviceSession.SessionStateEvent)
    }

    // @@protoc_insertion_point(class_scope:google.devtools.testing.v1.DeviceSession.SessionStateEvent)
    private static final SessionStateEvent DEFAULT_INSTANCE;
    static {
      // Created once when the class loads, from the default constructor. newBuilder, toBuilder and
      // mergeFrom compare against it by identity.
      DEFAULT_INSTANCE = new SessionStateEvent();
    }

    public static SessionStateEvent getDefaultInstance() {
      // Returns the shared default event; all getters on it return default values.
      return DEFAULT_INSTANCE;
    }

    private static final com.android.tools.idea.protobuf.Parser<SessionStateEvent>
        PARSER = new com.android.tools.idea.protobuf.AbstractParser<SessionStateEvent>() {
      @Override
      public SessionStateEvent parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        // Builds an event by running the stream constructor on the input. The parseFrom methods
        // reach this through the base AbstractParser.
        return new SessionStateEvent(input, extensionRegistry);
      }
    };

    public static com.android.tools.idea.protobuf.Parser<SessionStateEvent> parser() {
      // Exposes the shared parser; the outer stream constructor passes it to readMessage for each
      // event in field 14.
      return PARSER;
    }

    @Override
    public com.android.tools.idea.protobuf.Parser<SessionStateEvent> getParserForType() {
      // Same parser, returned through the instance method.
      return PARSER;
    }

    @Override
    public SessionStateEvent getDefaultInstanceForType() {
      // Same shared default instance as getDefaultInstance.
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Tells which expiration member is held in expiration_: 0 means none, 5 means expire_time (a
   * Timestamp), 13 means ttl (a Duration). The getters cast expiration_ based on this value, so
   * the two must always change together.
   */
  private int expirationCase_ = 0;
  /**
   * Single slot shared by both expiration members; it may hold a value of either type, as recorded
   * by expirationCase_.
   */
  private Object expiration_;
  public enum ExpirationCase
      implements com.android.tools.idea.protobuf.Internal.EnumLite,
          InternalOneOfEnum {
    /**
     * Each constant carries its field number; TTL is declared before EXPIRE_TIME even though 13 is
     * greater than 5.
     */
    TTL(13),
    EXPIRE_TIME(5),
    EXPIRATION_NOT_SET(0);
    private final int value;
    private ExpirationCase(int value) {
      this.value = value;
    }
    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static ExpirationCase valueOf(int value) {
      // Same lookup as forNumber.
      return forNumber(value);
    }

    public static ExpirationCase forNumber(int value) {
      // Returns null for any number other than 13, 5 or 0.
      switch (value) {
        case 13: return TTL;
        case 5: return EXPIRE_TIME;
        case 0: return EXPIRATION_NOT_SET;
        default: return null;
      }
    }
    public int getNumber() {
      // Returns the field number, or 0 for EXPIRATION_NOT_SET.
      return this.value;
    }
  };

  public ExpirationCase
  getExpirationCase() {
    // Every assignment to expirationCase_ in this class uses 0, 5 or 13, so this lookup does not
    // return null.
    return ExpirationCase.forNumber(
        expirationCase_);
  }

  public static final int NAME_FIELD_NUMBER = 1;
  /**
   * Holds a String or a ByteString and swaps form on demand like stateMessage_; volatile so the
   * cached form is visible across threads.
   */
  private volatile Object name_;
  /**
   * <code>string name = 1;</code>
   * @return The name.
   */
  @Override
  public String getName() {
    Object ref = name_;
    // Decodes the bytes once and caches the String for later calls.
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.android.tools.idea.protobuf.ByteString bs =
          (com.android.tools.idea.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      name_ = s;
      return s;
    }
  }
  /**
   * <code>string name = 1;</code>
   * @return The bytes for name.
   */
  @Override
  public com.android.tools.idea.protobuf.ByteString
      getNameBytes() {
    Object ref = name_;
    // Encodes the String once and caches the bytes, which writeTo uses to test for emptiness.
    if (ref instanceof String) {
      com.android.tools.idea.protobuf.ByteString b = 
          com.android.tools.idea.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      name_ = b;
      return b;
    } else {
      return (com.android.tools.idea.protobuf.ByteString) ref;
    }
  }

  public static final int DISPLAY_NAME_FIELD_NUMBER = 2;
  /**
   * Same dual String or ByteString storage as name_, for field 2.
   */
  private volatile Object displayName_;
  /**
   * <code>string display_name = 2;</code>
   * @return The displayName.
   */
  @Override
  public String getDisplayName() {
    // Decodes and caches on first call when bytes are stored.
    Object ref = displayName_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.android.tools.idea.protobuf.ByteString bs =
          (com.android.tools.idea.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      displayName_ = s;
      return s;
    }
  }
  /**
   * <code>string display_name = 2;</code>
   * @return The bytes for displayName.
   */
  @Override
  public com.android.tools.idea.protobuf.ByteString
      getDisplayNameBytes() {
    // Encodes and caches on first call when a String is stored.
    Object ref = displayName_;
    if (ref instanceof String) {
      com.android.tools.idea.protobuf.ByteString b = 
          com.android.tools.idea.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      displayName_ = b;
      return b;
    } else {
      return (com.android.tools.idea.protobuf.ByteString) ref;
    }
  }

  /**
   * This state is field 3 here, while the constant of the same name in SessionStateEvent is 1.
   */
  public static final int SESSION_STATE_FIELD_NUMBER = 3;
  private int sessionState_;
  /**
   * <code>.google.devtools.testing.v1.DeviceSession.SessionState session_state = 3;</code>
   * @return The enum numeric value on the wire for sessionState.
   */
  @Override public int getSessionStateValue() {
    // Raw stored number, including values SessionState does not define.
    return sessionState_;
  }
  /**
   * <code>.google.devtools.testing.v1.DeviceSession.SessionState session_state = 3;</code>
   * @return The sessionState.
   */
  @Override public DeviceSession.SessionState getSessionState() {
    // Unknown numbers give null from the lookup and are reported as UNRECOGNIZED.
    DeviceSession.SessionState result = DeviceSession.SessionState.valueOf(sessionState_);
    return result == null ? DeviceSession.SessionState.UNRECOGNIZED : result;
  }

  /**
   * State message is field 11 here but field 3 in SessionStateEvent.
   */
  public static final int STATE_MESSAGE_FIELD_NUMBER = 11;
  private volatile Object stateMessage_;
  /**
   * <code>string state_message = 11;</code>
   * @return The stateMessage.
   */
  @Override
  public String getStateMessage() {
    // Same lazy decode-and-cache as the other string getters.
    Object ref = stateMessage_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.android.tools.idea.protobuf.ByteString bs =
          (com.android.tools.idea.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      stateMessage_ = s;
      return s;
    }
  }
  /**
   * <code>string state_message = 11;</code>
   * @return The bytes for stateMessage.
   */
  @Override
  public com.android.tools.idea.protobuf.ByteString
      getStateMessageBytes() {
    // Same lazy encode-and-cache as the other byte getters.
    Object ref = stateMessage_;
    if (ref instanceof String) {
      com.android.tools.idea.protobuf.ByteString b = 
          com.android.tools.idea.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      stateMessage_ = b;
      return b;
    } else {
      return (com.android.tools.idea.protobuf.ByteString) ref;
    }
  }

  public static final int SESSION_STATE_EVENTS_FIELD_NUMBER = 14;
  /**
   * After parsing, this is either the shared empty list or a read-only wrapper around the parsed
   * events; after buildPartial it is the list the builder handed over.
   */
  private List<SessionStateEvent> sessionStateEvents_;
  /**
   * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
   */
  @Override
  public List<SessionStateEvent> getSessionStateEventsList() {
    // Returns the stored list itself rather than a copy.
    return sessionStateEvents_;
  }
  /**
   * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
   */
  @Override
  public List<? extends SessionStateEventOrBuilder> 
      getSessionStateEventsOrBuilderList() {
    // Same list, typed as OrBuilder; a built event is its own OrBuilder.
    return sessionStateEvents_;
  }
  /**
   * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
   */
  @Override
  public int getSessionStateEventsCount() {
    // 0 when no events were set or parsed.
    return sessionStateEvents_.size();
  }
  /**
   * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
   */
  @Override
  public SessionStateEvent getSessionStateEvents(int index) {
    // Index must lie in 0 to count minus 1; otherwise the list's get throws
    // IndexOutOfBoundsException.
    return sessionStateEvents_.get(index);
  }
  /**
   * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
   */
  @Override
  public SessionStateEventOrBuilder getSessionStateEventsOrBuilder(
      int index) {
    return sessionStateEvents_.get(index);
  }

  public static final int CONNECTION_INFO_FIELD_NUMBER = 4;
  private ConnectionInfo connectionInfo_;
  /**
   * <code>.google.devtools.testing.v1.ConnectionInfo connection_info = 4;</code>
   * @return Whether the connectionInfo field is set.
   */
  @Override
  public boolean hasConnectionInfo() {
    // Presence by null; a default ConnectionInfo that was explicitly set still counts as present.
    return connectionInfo_ != null;
  }
  /**
   * <code>.google.devtools.testing.v1.ConnectionInfo connection_info = 4;</code>
   * @return The connectionInfo.
   */
  @Override
  public ConnectionInfo getConnectionInfo() {
    // Never null; an absent value reads as the default instance.
    return connectionInfo_ == null ? ConnectionInfo.getDefaultInstance() : connectionInfo_;
  }
  /**
   * <code>.google.devtools.testing.v1.ConnectionInfo connection_info = 4;</code>
   */
  @Override
  public ConnectionInfoOrBuilder getConnectionInfoOrBuilder() {
    // A built message serves as its own OrBuilder.
    return getConnectionInfo();
  }

  public static final int TTL_FIELD_NUMBER = 13;
  /**
   * <code>.google.protobuf.Duration ttl = 13;</code>
   * @return Whether the ttl field is set.
   */
  @Override
  public boolean hasTtl() {
    // TTL presence depends only on the oneof case, not on expiration_ being non-null.
    return expirationCase_ == 13;
  }
  /**
   * <code>.google.protobuf.Duration ttl = 13;</code>
   * @return The ttl.
   */
  @Override
  public com.android.tools.idea.protobuf.Duration getTtl() {
    if (expirationCase_ == 13) {
       // The cast is sound because case 13 is only set alongside a Duration in expiration_.
       return (com.android.tools.idea.protobuf.Duration) expiration_;
    }
    // In any other case, including when an expire time is set, this returns the default Duration
    // and hasTtl is false.
    return com.android.tools.idea.protobuf.Duration.getDefaultInstance();
  }
  /**
   * <code>.google.protobuf.Duration ttl = 13;</code>
   */
  @Override
  public com.android.tools.idea.protobuf.DurationOrBuilder getTtlOrBuilder() {
    if (expirationCase_ == 13) {
       // Same case-guarded read as getTtl.
       return (com.android.tools.idea.protobuf.Duration) expiration_;
    }
    return com.android.tools.idea.protobuf.Duration.getDefaultInstance();
  }

  public static final int EXPIRE_TIME_FIELD_NUMBER = 5;
  /**
   * <code>.google.protobuf.Timestamp expire_time = 5;</code>
   * @return Whether the expireTime field is set.
   */
  @Override
  public boolean hasExpireTime() {
    // True only when the oneof holds the expire time.
    return expirationCase_ == 5;
  }
  /**
   * <code>.google.protobuf.Timestamp expire_time = 5;</code>
   * @return The expireTime.
   */
  @Override
  public com.android.tools.idea.protobuf.Timestamp getExpireTime() {
    if (expirationCase_ == 5) {
       // Case 5 is only set alongside a Timestamp, so the cast holds.
       return (com.android.tools.idea.protobuf.Timestamp) expiration_;
    }
    // When TTL or nothing is set, this returns the default Timestamp.
    return com.android.tools.idea.protobuf.Timestamp.getDefaultInstance();
  }
  /**
   * <code>.google.protobuf.Timestamp expire_time = 5;</code>
   */
  @Override
  public com.android.tools.idea.protobuf.TimestampOrBuilder getExpireTimeOrBuilder() {
    if (expirationCase_ == 5) {
       return (com.android.tools.idea.protobuf.Timestamp) expiration_;
    }
    return com.android.tools.idea.protobuf.Timestamp.getDefaultInstance();
  }

  public static final int INACTIVITY_TIMEOUT_FIELD_NUMBER = 7;
  private com.android.tools.idea.protobuf.Duration inactivityTimeout_;
  /**
   * <code>.google.protobuf.Duration inactivity_timeout = 7;</code>
   * @return Whether the inactivityTimeout field is set.
   */
  @Override
  public boolean hasInactivityTimeout() {
    // Presence by null, like the other message-typed fields outside the oneof.
    return inactivityTimeout_ != null;
  }
  /**
   * <code>.google.protobuf.Duration inactivity_timeout = 7;</code>
   * @return The inactivityTimeout.
   */
  @Override
  public com.android.tools.idea.protobuf.Duration getInactivityTimeout() {
    // Falls back to the default Duration when unset.
    return inactivityTimeout_ == null ? com.android.tools.idea.protobuf.Duration.getDefaultInstance() : inactivityTimeout_;
  }
  /**
   * <code>.google.protobuf.Duration inactivity_timeout = 7;</code>
   */
  @Override
  public com.android.tools.idea.protobuf.DurationOrBuilder getInactivityTimeoutOrBuilder() {
    return getInactivityTimeout();
  }

  public static final int CREATE_TIME_FIELD_NUMBER = 8;
  private com.android.tools.idea.protobuf.Timestamp createTime_;
  /**
   * <code>.google.protobuf.Timestamp create_time = 8;</code>
   * @return Whether the createTime field is set.
   */
  @Override
  public boolean hasCreateTime() {
    // Presence by null.
    return createTime_ != null;
  }
  /**
   * <code>.google.protobuf.Timestamp create_time = 8;</code>
   * @return The createTime.
   */
  @Override
  public com.android.tools.idea.protobuf.Timestamp getCreateTime() {
    // Default Timestamp when unset.
    return createTime_ == null ? com.android.tools.idea.protobuf.Timestamp.getDefaultInstance() : createTime_;
  }
  /**
   * <code>.google.protobuf.Timestamp create_time = 8;</code>
   */
  @Override
  public com.android.tools.idea.protobuf.TimestampOrBuilder getCreateTimeOrBuilder() {
    return getCreateTime();
  }

  public static final int ACTIVE_START_TIME_FIELD_NUMBER = 9;
  private com.android.tools.idea.protobuf.Timestamp activeStartTime_;
  /**
   * <code>.google.protobuf.Timestamp active_start_time = 9;</code>
   * @return Whether the activeStartTime field is set.
   */
  @Override
  public boolean hasActiveStartTime() {
    // Presence by null.
    return activeStartTime_ != null;
  }
  /**
   * <code>.google.protobuf.Timestamp active_start_time = 9;</code>
   * @return The activeStartTime.
   */
  @Override
  public com.android.tools.idea.protobuf.Timestamp getActiveStartTime() {
    // Default Timestamp when unset.
    return activeStartTime_ == null ? com.android.tools.idea.protobuf.Timestamp.getDefaultInstance() : activeStartTime_;
  }
  /**
   * <code>.google.protobuf.Timestamp active_start_time = 9;</code>
   */
  @Override
  public com.android.tools.idea.protobuf.TimestampOrBuilder getActiveStartTimeOrBuilder() {
    return getActiveStartTime();
  }

  public static final int TOTAL_BILLING_DURATION_FIELD_NUMBER = 10;
  private com.android.tools.idea.protobuf.Duration totalBillingDuration_;
  /**
   * <code>.google.protobuf.Duration total_billing_duration = 10;</code>
   * @return Whether the totalBillingDuration field is set.
   */
  @Override
  public boolean hasTotalBillingDuration() {
    // Presence by null.
    return totalBillingDuration_ != null;
  }
  /**
   * <code>.google.protobuf.Duration total_billing_duration = 10;</code>
   * @return The totalBillingDuration.
   */
  @Override
  public com.android.tools.idea.protobuf.Duration getTotalBillingDuration() {
    // Default Duration when unset.
    return totalBillingDuration_ == null ? com.android.tools.idea.protobuf.Duration.getDefaultInstance() : totalBillingDuration_;
  }
  /**
   * <code>.google.protobuf.Duration total_billing_duration = 10;</code>
   */
  @Override
  public com.android.tools.idea.protobuf.DurationOrBuilder getTotalBillingDurationOrBuilder() {
    return getTotalBillingDuration();
  }

  public static final int ANDROID_DEVICE_LIST_FIELD_NUMBER = 12;
  private TestExecution.AndroidDeviceList androidDeviceList_;
  /**
   * <code>.google.devtools.testing.v1.AndroidDeviceList android_device_list = 12;</code>
   * @return Whether the androidDeviceList field is set.
   */
  @Override
  public boolean hasAndroidDeviceList() {
    // Presence by null.
    return androidDeviceList_ != null;
  }
  /**
   * <code>.google.devtools.testing.v1.AndroidDeviceList android_device_list = 12;</code>
   * @return The androidDeviceList.
   */
  @Override
  public TestExecution.AndroidDeviceList getAndroidDeviceList() {
    // Default device list when unset.
    return androidDeviceList_ == null ? TestExecution.AndroidDeviceList.getDefaultInstance() : androidDeviceList_;
  }
  /**
   * <code>.google.devtools.testing.v1.AndroidDeviceList android_device_list = 12;</code>
   */
  @Override
  public TestExecution.AndroidDeviceListOrBuilder getAndroidDeviceListOrBuilder() {
    return getAndroidDeviceList();
  }

  /**
   * -1 unknown, 1 true, 0 false; with no required fields it becomes 1 on the first call and stays
   * 1.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in ascending field-number order, 1 to 14, with the two oneof members at
    // their own numbers 5 and 13. Empty strings, state 0 and null messages are skipped, so the
    // default session writes only its unknown fields.
    if (!getNameBytes().isEmpty()) {
      GeneratedMessageV3.writeString(output, 1, name_);
    }
    if (!getDisplayNameBytes().isEmpty()) {
      GeneratedMessageV3.writeString(output, 2, displayName_);
    }
    if (sessionState_ != DeviceSession.SessionState.SESSION_STATE_UNSPECIFIED.getNumber()) {
      output.writeEnum(3, sessionState_);
    }
    if (connectionInfo_ != null) {
      output.writeMessage(4, getConnectionInfo());
    }
    // Only the member matching the current case is written, so at most one of fields 5 and 13
    // appears in the output.
    if (expirationCase_ == 5) {
      output.writeMessage(5, (com.android.tools.idea.protobuf.Timestamp) expiration_);
    }
    if (inactivityTimeout_ != null) {
      output.writeMessage(7, getInactivityTimeout());
    }
    if (createTime_ != null) {
      output.writeMessage(8, getCreateTime());
    }
    if (activeStartTime_ != null) {
      output.writeMessage(9, getActiveStartTime());
    }
    if (totalBillingDuration_ != null) {
      output.writeMessage(10, getTotalBillingDuration());
    }
    if (!getStateMessageBytes().isEmpty()) {
      GeneratedMessageV3.writeString(output, 11, stateMessage_);
    }
    if (androidDeviceList_ != null) {
      output.writeMessage(12, getAndroidDeviceList());
    }
    if (expirationCase_ == 13) {
      output.writeMessage(13, (com.android.tools.idea.protobuf.Duration) expiration_);
    }
    // Each event is written as its own field-14 record, in list order; an empty list writes
    // nothing.
    for (int i = 0; i < sessionStateEvents_.size(); i++) {
      output.writeMessage(14, sessionStateEvents_.get(i));
    }
    // Unknown fields come last, after all known fields.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means not yet measured. The size is cached after the first call, and the checks below
    // repeat writeTo's skip rules one by one so the byte count matches exactly.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (!getNameBytes().isEmpty()) {
      size += GeneratedMessageV3.computeStringSize(1, name_);
    }
    if (!getDisplayNameBytes().isEmpty()) {
      size += GeneratedMessageV3.computeStringSize(2, displayName_);
    }
    if (sessionState_ != DeviceSession.SessionState.SESSION_STATE_UNSPECIFIED.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(3, sessionState_);
    }
    if (connectionInfo_ != null) {
      size += CodedOutputStream.computeMessageSize(4, getConnectionInfo());
    }
    // The oneof is sized by case, the same way writeTo writes it.
    if (expirationCase_ == 5) {
      size += CodedOutputStream.computeMessageSize(5, (com.android.tools.idea.protobuf.Timestamp) expiration_);
    }
    if (inactivityTimeout_ != null) {
      size += CodedOutputStream.computeMessageSize(7, getInactivityTimeout());
    }
    if (createTime_ != null) {
      size += CodedOutputStream.computeMessageSize(8, getCreateTime());
    }
    if (activeStartTime_ != null) {
      size += CodedOutputStream.computeMessageSize(9, getActiveStartTime());
    }
    if (totalBillingDuration_ != null) {
      size += CodedOutputStream.computeMessageSize(10, getTotalBillingDuration());
    }
    if (!getStateMessageBytes().isEmpty()) {
      size += GeneratedMessageV3.computeStringSize(11, stateMessage_);
    }
    if (androidDeviceList_ != null) {
      size += CodedOutputStream.computeMessageSize(12, getAndroidDeviceList());
    }
    if (expirationCase_ == 13) {
      size += CodedOutputStream.computeMessageSize(13, (com.android.tools.idea.protobuf.Duration) expiration_);
    }
    // Each event adds its tag, length prefix and contents.
    for (int i = 0; i < sessionStateEvents_.size(); i++) {
      size += CodedOutputStream.computeMessageSize(14, sessionStateEvents_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // A non-DeviceSession argument is compared by the base class's descriptor-driven equals.
    if (!(obj instanceof DeviceSession)) {
      return super.equals(obj);
    }
    DeviceSession other = (DeviceSession) obj;

    // Strings are compared through their getters, so a String on one side and bytes on the other
    // still compare by text.
    if (!getName()
        .equals(other.getName())) return false;
    if (!getDisplayName()
        .equals(other.getDisplayName())) return false;
    // Raw state numbers are compared, so different unknown numbers are unequal.
    if (sessionState_ != other.sessionState_) return false;
    if (!getStateMessage()
        .equals(other.getStateMessage())) return false;
    // The event lists must match element by element, in order.
    if (!getSessionStateEventsList()
        .equals(other.getSessionStateEventsList())) return false;
    // For each message-typed field, presence must match before values are compared, so unset and
    // explicitly default values are unequal.
    if (hasConnectionInfo() != other.hasConnectionInfo()) return false;
    if (hasConnectionInfo()) {
      if (!getConnectionInfo()
          .equals(other.getConnectionInfo())) return false;
    }
    if (hasInactivityTimeout() != other.hasInactivityTimeout()) return false;
    if (hasInactivityTimeout()) {
      if (!getInactivityTimeout()
          .equals(other.getInactivityTimeout())) return false;
    }
    if (hasCreateTime() != other.hasCreateTime()) return false;
    if (hasCreateTime()) {
      if (!getCreateTime()
          .equals(other.getCreateTime())) return false;
    }
    if (hasActiveStartTime() != other.hasActiveStartTime()) return false;
    if (hasActiveStartTime()) {
      if (!getActiveStartTime()
          .equals(other.getActiveStartTime())) return false;
    }
    if (hasTotalBillingDuration() != other.hasTotalBillingDuration()) return false;
    if (hasTotalBillingDuration()) {
      if (!getTotalBillingDuration()
          .equals(other.getTotalBillingDuration())) return false;
    }
    if (hasAndroidDeviceList() != other.hasAndroidDeviceList()) return false;
    if (hasAndroidDeviceList()) {
      if (!getAndroidDeviceList()
          .equals(other.getAndroidDeviceList())) return false;
    }
    // The oneof case must match first; only then is the held value compared under that case.
    if (!getExpirationCase().equals(other.getExpirationCase())) return false;
    switch (expirationCase_) {
      case 5:
        if (!getExpireTime()
            .equals(other.getExpireTime())) return false;
        break;
      case 13:
        if (!getTtl()
            .equals(other.getTtl())) return false;
        break;
      case 0:
      default:
    }
    // Unknown fields take part in equality too, so two sessions that differ only in unrecognized
    // data are unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A cached value of 0 means not computed, so a real hash of 0 is recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts at 41 and mixes in the descriptor, then each field's number and value. Strings and
    // state are always included; events only when the list is non-empty; message fields only when
    // present; the oneof member by its case. This keeps the hash consistent with equals.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + NAME_FIELD_NUMBER;
    hash = (53 * hash) + getName().hashCode();
    hash = (37 * hash) + DISPLAY_NAME_FIELD_NUMBER;
    hash = (53 * hash) + getDisplayName().hashCode();
    hash = (37 * hash) + SESSION_STATE_FIELD_NUMBER;
    hash = (53 * hash) + sessionState_;
    hash = (37 * hash) + STATE_MESSAGE_FIELD_NUMBER;
    hash = (53 * hash) + getStateMessage().hashCode();
    if (getSessionStateEventsCount() > 0) {
      hash = (37 * hash) + SESSION_STATE_EVENTS_FIELD_NUMBER;
      hash = (53 * hash) + getSessionStateEventsList().hashCode();
    }
    if (hasConnectionInfo()) {
      hash = (37 * hash) + CONNECTION_INFO_FIELD_NUMBER;
      hash = (53 * hash) + getConnectionInfo().hashCode();
    }
    if (hasInactivityTimeout()) {
      hash = (37 * hash) + INACTIVITY_TIMEOUT_FIELD_NUMBER;
      hash = (53 * hash) + getInactivityTimeout().hashCode();
    }
    if (hasCreateTime()) {
      hash = (37 * hash) + CREATE_TIME_FIELD_NUMBER;
      hash = (53 * hash) + getCreateTime().hashCode();
    }
    if (hasActiveStartTime()) {
      hash = (37 * hash) + ACTIVE_START_TIME_FIELD_NUMBER;
      hash = (53 * hash) + getActiveStartTime().hashCode();
    }
    if (hasTotalBillingDuration()) {
      hash = (37 * hash) + TOTAL_BILLING_DURATION_FIELD_NUMBER;
      hash = (53 * hash) + getTotalBillingDuration().hashCode();
    }
    if (hasAndroidDeviceList()) {
      hash = (37 * hash) + ANDROID_DEVICE_LIST_FIELD_NUMBER;
      hash = (53 * hash) + getAndroidDeviceList().hashCode();
    }
    // Only the current oneof member is mixed in, along with its own field number, so the same
    // Timestamp held as expire time cannot match a Duration held as TTL.
    switch (expirationCase_) {
      case 5:
        hash = (37 * hash) + EXPIRE_TIME_FIELD_NUMBER;
        hash = (53 * hash) + getExpireTime().hashCode();
        break;
      case 13:
        hash = (37 * hash) + TTL_FIELD_NUMBER;
        hash = (53 * hash) + getTtl().hashCode();
        break;
      case 0:
      default:
    }
    // Unknown fields are mixed in last.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static DeviceSession parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // The ByteBuffer, ByteString and byte array forms give the input to PARSER and throw
    // InvalidProtocolBufferException on malformed data.
    return PARSER.parseFrom(data);
  }
  public static DeviceSession parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static DeviceSession parseFrom(
      com.android.tools.idea.protobuf.ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static DeviceSession parseFrom(
      com.android.tools.idea.protobuf.ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static DeviceSession parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static DeviceSession parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static DeviceSession parseFrom(InputStream input)
      throws IOException {
    // Stream forms use parseWithIOException so that an underlying read failure comes out as a
    // plain IOException.
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static DeviceSession parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static DeviceSession parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix, then exactly that many bytes, so several sessions can be read
    // in sequence from one stream.
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static DeviceSession parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static DeviceSession parseFrom(
      CodedInputStream input)
      throws IOException {
    // CodedInputStream forms parse from the current position of an already open stream.
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static DeviceSession parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // A builder from the default instance is simply a new empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(DeviceSession prototype) {
    // Copies the prototype's set fields into a fresh builder through the typed mergeFrom.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Returns an empty Builder for the default instance; any other message is merged into a new
    // one.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent sends onChanged notifications upward when this session is edited
    // inside another builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code google.devtools.testing.v1.DeviceSession}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:google.devtools.testing.v1.DeviceSession)
      DeviceSessionOrBuilder {
    public static final com.android.tools.idea.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Same descriptor as the message class's getDescriptor.
      return DirectAccessServiceProto.internal_static_google_devtools_testing_v1_DeviceSession_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Reflection table shared with the message class.
      return DirectAccessServiceProto.internal_static_google_devtools_testing_v1_DeviceSession_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              DeviceSession.class, DeviceSession.Builder.class);
    }

    // Construct using DeviceSession.newBuilder()
    private Builder() {
      // Lets the base class set up the event-list builder ahead of time when the flag calls for
      // it.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      // Keeps the parent for change notification before any nested builders are created.
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When alwaysUseFieldBuilders is set, the event list is handed to a nested builder at once,
      // so every list accessor takes the builder branch from the start.
      if (com.android.tools.idea.protobuf.GeneratedMessageV3
              .alwaysUseFieldBuilders) {
        getSessionStateEventsFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Resets the base state, then every field to its default, so a cleared builder behaves like
      // a new one.
      super.clear();
      name_ = "";

      displayName_ = "";

      sessionState_ = 0;

      stateMessage_ = "";

      // Without a nested list builder, the list goes back to the shared empty list and bit 0x1 is
      // cleared, because that list must never be modified; with one, the builder is emptied in
      // place and kept.
      if (sessionStateEventsBuilder_ == null) {
        sessionStateEvents_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        sessionStateEventsBuilder_.clear();
      }
      // Each single-message field drops both its value and its nested builder, so has-methods
      // report false afterwards.
      if (connectionInfoBuilder_ == null) {
        connectionInfo_ = null;
      } else {
        connectionInfo_ = null;
        connectionInfoBuilder_ = null;
      }
      if (inactivityTimeoutBuilder_ == null) {
        inactivityTimeout_ = null;
      } else {
        inactivityTimeout_ = null;
        inactivityTimeoutBuilder_ = null;
      }
      if (createTimeBuilder_ == null) {
        createTime_ = null;
      } else {
        createTime_ = null;
        createTimeBuilder_ = null;
      }
      if (activeStartTimeBuilder_ == null) {
        activeStartTime_ = null;
      } else {
        activeStartTime_ = null;
        activeStartTimeBuilder_ = null;
      }
      if (totalBillingDurationBuilder_ == null) {
        totalBillingDuration_ = null;
      } else {
        totalBillingDuration_ = null;
        totalBillingDurationBuilder_ = null;
      }
      if (androidDeviceListBuilder_ == null) {
        androidDeviceList_ = null;
      } else {
        androidDeviceList_ = null;
        androidDeviceListBuilder_ = null;
      }
      // Resets the oneof to none and empties the shared slot.
      expirationCase_ = 0;
      expiration_ = null;
      return this;
    }

    @Override
    public com.android.tools.idea.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return DirectAccessServiceProto.internal_static_google_devtools_testing_v1_DeviceSession_descriptor;
    }

    @Override
    public DeviceSession getDefaultInstanceForType() {
      return DeviceSession.getDefaultInstance();
    }

    @Override
    public DeviceSession build() {
      // isInitialized on the result is always true, so build only differs from buildPartial in
      // name.
      DeviceSession result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public DeviceSession buildPartial() {
      // Copies every value into a new message; a field with an active nested builder takes that
      // builder's built value.
      DeviceSession result = new DeviceSession(this);
      int from_bitField0_ = bitField0_;
      result.name_ = name_;
      result.displayName_ = displayName_;
      result.sessionState_ = sessionState_;
      result.stateMessage_ = stateMessage_;
      if (sessionStateEventsBuilder_ == null) {
        // A private list in use (bit 0x1) is wrapped read-only and the bit cleared before handing
        // it over. The next edit then goes through ensureSessionStateEventsIsMutable, which copies
        // first, so the built message's list is never changed by later builder calls.
        if (((bitField0_ & 0x00000001) != 0)) {
          sessionStateEvents_ = java.util.Collections.unmodifiableList(sessionStateEvents_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.sessionStateEvents_ = sessionStateEvents_;
      } else {
        result.sessionStateEvents_ = sessionStateEventsBuilder_.build();
      }
      if (connectionInfoBuilder_ == null) {
        result.connectionInfo_ = connectionInfo_;
      } else {
        result.connectionInfo_ = connectionInfoBuilder_.build();
      }
      // Only the branch matching the current case copies the oneof value; with case 0,
      // result.expiration_ stays null.
      if (expirationCase_ == 13) {
        if (ttlBuilder_ == null) {
          result.expiration_ = expiration_;
        } else {
          result.expiration_ = ttlBuilder_.build();
        }
      }
      if (expirationCase_ == 5) {
        if (expireTimeBuilder_ == null) {
          result.expiration_ = expiration_;
        } else {
          result.expiration_ = expireTimeBuilder_.build();
        }
      }
      if (inactivityTimeoutBuilder_ == null) {
        result.inactivityTimeout_ = inactivityTimeout_;
      } else {
        result.inactivityTimeout_ = inactivityTimeoutBuilder_.build();
      }
      if (createTimeBuilder_ == null) {
        result.createTime_ = createTime_;
      } else {
        result.createTime_ = createTimeBuilder_.build();
      }
      if (activeStartTimeBuilder_ == null) {
        result.activeStartTime_ = activeStartTime_;
      } else {
        result.activeStartTime_ = activeStartTimeBuilder_.build();
      }
      if (totalBillingDurationBuilder_ == null) {
        result.totalBillingDuration_ = totalBillingDuration_;
      } else {
        result.totalBillingDuration_ = totalBillingDurationBuilder_.build();
      }
      if (androidDeviceListBuilder_ == null) {
        result.androidDeviceList_ = androidDeviceList_;
      } else {
        result.androidDeviceList_ = androidDeviceListBuilder_.build();
      }
      // The case is copied last so it always describes the value placed in result.expiration_.
      result.expirationCase_ = expirationCase_;
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        com.android.tools.idea.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        com.android.tools.idea.protobuf.Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        com.android.tools.idea.protobuf.Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        com.android.tools.idea.protobuf.Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        com.android.tools.idea.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      // A DeviceSession is merged with the typed method; any other message type goes through the
      // base class's descriptor-driven merge.
      if (other instanceof DeviceSession) {
        return mergeFrom((DeviceSession)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(DeviceSession other) {
      // Merging the default instance changes nothing and returns at once.
      if (other == DeviceSession.getDefaultInstance()) return this;
      // Strings, the state and the state message are applied only when non-default, so an empty
      // string or state 0 in other never overwrites a value already here.
      if (!other.getName().isEmpty()) {
        name_ = other.name_;
        onChanged();
      }
      if (!other.getDisplayName().isEmpty()) {
        displayName_ = other.displayName_;
        onChanged();
      }
      if (other.sessionState_ != 0) {
        setSessionStateValue(other.getSessionStateValue());
      }
      if (!other.getStateMessage().isEmpty()) {
        stateMessage_ = other.stateMessage_;
        onChanged();
      }
      // Without a nested list builder, an empty list here simply takes other's list and clears bit
      // 0x1, so the shared list is copied before any edit. A non-empty list is made private and
      // other's events appended. For example, [a] merged with [b, c] gives [a, b, c].
      if (sessionStateEventsBuilder_ == null) {
        if (!other.sessionStateEvents_.isEmpty()) {
          if (sessionStateEvents_.isEmpty()) {
            sessionStateEvents_ = other.sessionStateEvents_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureSessionStateEventsIsMutable();
            sessionStateEvents_.addAll(other.sessionStateEvents_);
          }
          onChanged();
        }
      } else {
        if (!other.sessionStateEvents_.isEmpty()) {
          // With a nested builder that is still empty, it is disposed and other's list adopted
          // directly; a new nested builder is created only if the always-use flag is set,
          // otherwise the plain-list path resumes.
          if (sessionStateEventsBuilder_.isEmpty()) {
            sessionStateEventsBuilder_.dispose();
            sessionStateEventsBuilder_ = null;
            sessionStateEvents_ = other.sessionStateEvents_;
            bitField0_ = (bitField0_ & ~0x00000001);
            sessionStateEventsBuilder_ = 
              com.android.tools.idea.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getSessionStateEventsFieldBuilder() : null;
          } else {
            sessionStateEventsBuilder_.addAllMessages(other.sessionStateEvents_);
          }
        }
      }
      // Each message-typed field present in other is merged into the value here, not substituted
      // for it.
      if (other.hasConnectionInfo()) {
        mergeConnectionInfo(other.getConnectionInfo());
      }
      if (other.hasInactivityTimeout()) {
        mergeInactivityTimeout(other.getInactivityTimeout());
      }
      if (other.hasCreateTime()) {
        mergeCreateTime(other.getCreateTime());
      }
      if (other.hasActiveStartTime()) {
        mergeActiveStartTime(other.getActiveStartTime());
      }
      if (other.hasTotalBillingDuration()) {
        mergeTotalBillingDuration(other.getTotalBillingDuration());
      }
      if (other.hasAndroidDeviceList()) {
        mergeAndroidDeviceList(other.getAndroidDeviceList());
      }
      // The oneof follows other's case. A TTL in other merges into a TTL here, or replaces an
      // expire time here; nothing happens when other has no expiration.
      switch (other.getExpirationCase()) {
        case TTL: {
          mergeTtl(other.getTtl());
          break;
        }
        case EXPIRE_TIME: {
          mergeExpireTime(other.getExpireTime());
          break;
        }
        case EXPIRATION_NOT_SET: {
          break;
        }
      }
      // Unknown fields are combined, and a final onChanged notifies any parent even when only
      // unknown fields changed.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      DeviceSession parsedMessage = null;
      try {
        // Parses a full session and merges it in. On failure, the partly parsed session is still
        // merged in the finally block before the unwrapped error is rethrown.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (DeviceSession) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * The builder's copy of the oneof case, using the same 0, 5 and 13 values as the message.
     */
    private int expirationCase_ = 0;
    /**
     * When a TTL or expire-time nested builder is active, this slot is null and that builder holds
     * the value, so reads must check the nested builder as well as this slot.
     */
    private Object expiration_;
    public ExpirationCase
        getExpirationCase() {
      // Looks up the case from the builder's own expirationCase_.
      return ExpirationCase.forNumber(
          expirationCase_);
    }

    public Builder clearExpiration() {
      // Resets the oneof to none and empties the slot.
      expirationCase_ = 0;
      expiration_ = null;
      onChanged();
      return this;
    }

    /**
     * Bit 0x1 set means sessionStateEvents_ is a private ArrayList this builder may modify. Clear
     * means it may be shared: the empty list, another message's list, or one already handed to a
     * built message.
     */
    private int bitField0_;

    /**
     * Builder copy of the name in String or ByteString form.
     */
    private Object name_ = "";
    /**
     * <code>string name = 1;</code>
     * @return The name.
     */
    public String getName() {
      Object ref = name_;
      // Decodes cached bytes once and keeps the String.
      if (!(ref instanceof String)) {
        com.android.tools.idea.protobuf.ByteString bs =
            (com.android.tools.idea.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        name_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string name = 1;</code>
     * @return The bytes for name.
     */
    public com.android.tools.idea.protobuf.ByteString
        getNameBytes() {
      Object ref = name_;
      // Encodes a cached String once and keeps the bytes.
      if (ref instanceof String) {
        com.android.tools.idea.protobuf.ByteString b = 
            com.android.tools.idea.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        name_ = b;
        return b;
      } else {
        return (com.android.tools.idea.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string name = 1;</code>
     * @param value The name to set.
     * @return This builder for chaining.
     */
    public Builder setName(
        String value) {
      // Null is rejected; an empty name equals the default and will not be written.
      if (value == null) {
    throw new NullPointerException();
  }
  
      name_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>string name = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearName() {
      
      // Resets to the default instance's empty name.
      name_ = getDefaultInstance().getName();
      onChanged();
      return this;
    }
    /**
     * <code>string name = 1;</code>
     * @param value The bytes for name to set.
     * @return This builder for chaining.
     */
    public Builder setNameBytes(
        com.android.tools.idea.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Rejects byte strings that are not valid UTF-8 before storing them.
  checkByteStringIsUtf8(value);
      
      name_ = value;
      onChanged();
      return this;
    }

    /**
     * Builder copy of the display name, stored the same dual way as name_.
     */
    private Object displayName_ = "";
    /**
     * <code>string display_name = 2;</code>
     * @return The displayName.
     */
    public String getDisplayName() {
      Object ref = displayName_;
      // Decodes on first read of the String form.
      if (!(ref instanceof String)) {
        com.android.tools.idea.protobuf.ByteString bs =
            (com.android.tools.idea.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        displayName_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string display_name = 2;</code>
     * @return The bytes for displayName.
     */
    public com.android.tools.idea.protobuf.ByteString
        getDisplayNameBytes() {
      Object ref = displayName_;
      // Encodes on first read of the bytes form.
      if (ref instanceof String) {
        com.android.tools.idea.protobuf.ByteString b = 
            com.android.tools.idea.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        displayName_ = b;
        return b;
      } else {
        return (com.android.tools.idea.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string display_name = 2;</code>
     * @param value The displayName to set.
     * @return This builder for chaining.
     */
    public Builder setDisplayName(
        String value) {
      // Null is rejected.
      if (value == null) {
    throw new NullPointerException();
  }
  
      displayName_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>string display_name = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearDisplayName() {
      
      // Resets to the empty default.
      displayName_ = getDefaultInstance().getDisplayName();
      onChanged();
      return this;
    }
    /**
     * <code>string display_name = 2;</code>
     * @param value The bytes for displayName to set.
     * @return This builder for chaining.
     */
    public Builder setDisplayNameBytes(
        com.android.tools.idea.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Invalid UTF-8 is rejected.
  checkByteStringIsUtf8(value);
      
      displayName_ = value;
      onChanged();
      return this;
    }

    /**
     * Builder copy of the state number, starting at 0.
     */
    private int sessionState_ = 0;
    /**
     * <code>.google.devtools.testing.v1.DeviceSession.SessionState session_state = 3;</code>
     * @return The enum numeric value on the wire for sessionState.
     */
    @Override public int getSessionStateValue() {
      return sessionState_;
    }
    /**
     * <code>.google.devtools.testing.v1.DeviceSession.SessionState session_state = 3;</code>
     * @param value The enum numeric value on the wire for sessionState to set.
     * @return This builder for chaining.
     */
    public Builder setSessionStateValue(int value) {
      
      // Accepts any number without a range check; unknown values read back as UNRECOGNIZED.
      sessionState_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>.google.devtools.testing.v1.DeviceSession.SessionState session_state = 3;</code>
     * @return The sessionState.
     */
    @Override
    public DeviceSession.SessionState getSessionState() {
      // Null from the lookup is reported as UNRECOGNIZED.
      DeviceSession.SessionState result = DeviceSession.SessionState.valueOf(sessionState_);
      return result == null ? DeviceSession.SessionState.UNRECOGNIZED : result;
    }
    /**
     * <code>.google.devtools.testing.v1.DeviceSession.SessionState session_state = 3;</code>
     * @param value The sessionState to set.
     * @return This builder for chaining.
     */
    public Builder setSessionState(DeviceSession.SessionState value) {
      // Null is rejected, and UNRECOGNIZED fails in getNumber with IllegalArgumentException.
      if (value == null) {
        throw new NullPointerException();
      }
      
      sessionState_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.google.devtools.testing.v1.DeviceSession.SessionState session_state = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearSessionState() {
      
      // Back to 0, the default, which writeTo skips.
      sessionState_ = 0;
      onChanged();
      return this;
    }

    /**
     * Builder copy of the state message in String or ByteString form.
     */
    private Object stateMessage_ = "";
    /**
     * <code>string state_message = 11;</code>
     * @return The stateMessage.
     */
    public String getStateMessage() {
      Object ref = stateMessage_;
      // Decode-and-cache, like the other string getters.
      if (!(ref instanceof String)) {
        com.android.tools.idea.protobuf.ByteString bs =
            (com.android.tools.idea.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        stateMessage_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string state_message = 11;</code>
     * @return The bytes for stateMessage.
     */
    public com.android.tools.idea.protobuf.ByteString
        getStateMessageBytes() {
      Object ref = stateMessage_;
      // Encode-and-cache, like the other byte getters.
      if (ref instanceof String) {
        com.android.tools.idea.protobuf.ByteString b = 
            com.android.tools.idea.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        stateMessage_ = b;
        return b;
      } else {
        return (com.android.tools.idea.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string state_message = 11;</code>
     * @param value The stateMessage to set.
     * @return This builder for chaining.
     */
    public Builder setStateMessage(
        String value) {
      // Null is rejected.
      if (value == null) {
    throw new NullPointerException();
  }
  
      stateMessage_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>string state_message = 11;</code>
     * @return This builder for chaining.
     */
    public Builder clearStateMessage() {
      
      // Resets to the empty default.
      stateMessage_ = getDefaultInstance().getStateMessage();
      onChanged();
      return this;
    }
    /**
     * <code>string state_message = 11;</code>
     * @param value The bytes for stateMessage to set.
     * @return This builder for chaining.
     */
    public Builder setStateMessageBytes(
        com.android.tools.idea.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Invalid UTF-8 is rejected.
  checkByteStringIsUtf8(value);
      
      stateMessage_ = value;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared empty list, so bit 0x1 starts clear.
     */
    private List<SessionStateEvent> sessionStateEvents_ =
      java.util.Collections.emptyList();
    private void ensureSessionStateEventsIsMutable() {
      // Copy-on-write: unless the list is already private, it is copied into a new ArrayList and
      // bit 0x1 set. Every plain-list edit calls this first, so shared lists are never modified.
      if (!((bitField0_ & 0x00000001) != 0)) {
        sessionStateEvents_ = new ArrayList<SessionStateEvent>(sessionStateEvents_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * Once created, this nested builder owns the events and sessionStateEvents_ is set to null;
     * every list accessor branches on whether it exists.
     */
    private com.android.tools.idea.protobuf.RepeatedFieldBuilderV3<
        SessionStateEvent, SessionStateEvent.Builder, SessionStateEventOrBuilder> sessionStateEventsBuilder_;

    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public List<SessionStateEvent> getSessionStateEventsList() {
      if (sessionStateEventsBuilder_ == null) {
        // Returns a read-only view, so callers cannot change the list without going through the
        // add, set and remove methods.
        return java.util.Collections.unmodifiableList(sessionStateEvents_);
      } else {
        return sessionStateEventsBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public int getSessionStateEventsCount() {
      if (sessionStateEventsBuilder_ == null) {
        // Count from whichever holder is active.
        return sessionStateEvents_.size();
      } else {
        return sessionStateEventsBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public SessionStateEvent getSessionStateEvents(int index) {
      if (sessionStateEventsBuilder_ == null) {
        return sessionStateEvents_.get(index);
      } else {
        return sessionStateEventsBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public Builder setSessionStateEvents(
        int index, SessionStateEvent value) {
      // Null is rejected on the plain-list path. The index must be in range, or the list's set
      // throws.
      if (sessionStateEventsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSessionStateEventsIsMutable();
        sessionStateEvents_.set(index, value);
        onChanged();
      } else {
        sessionStateEventsBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public Builder setSessionStateEvents(
        int index, SessionStateEvent.Builder builderForValue) {
      if (sessionStateEventsBuilder_ == null) {
        ensureSessionStateEventsIsMutable();
        // The given builder is built now, so later changes to it do not reach the list.
        sessionStateEvents_.set(index, builderForValue.build());
        onChanged();
      } else {
        sessionStateEventsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public Builder addSessionStateEvents(SessionStateEvent value) {
      // Appends at the end, after making the list private if needed.
      if (sessionStateEventsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSessionStateEventsIsMutable();
        sessionStateEvents_.add(value);
        onChanged();
      } else {
        sessionStateEventsBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public Builder addSessionStateEvents(
        int index, SessionStateEvent value) {
      // Inserts at index, shifting later events up by one; index may equal the count, which
      // appends.
      if (sessionStateEventsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSessionStateEventsIsMutable();
        sessionStateEvents_.add(index, value);
        onChanged();
      } else {
        sessionStateEventsBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public Builder addSessionStateEvents(
        SessionStateEvent.Builder builderForValue) {
      if (sessionStateEventsBuilder_ == null) {
        ensureSessionStateEventsIsMutable();
        sessionStateEvents_.add(builderForValue.build());
        onChanged();
      } else {
        sessionStateEventsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public Builder addSessionStateEvents(
        int index, SessionStateEvent.Builder builderForValue) {
      if (sessionStateEventsBuilder_ == null) {
        ensureSessionStateEventsIsMutable();
        sessionStateEvents_.add(index, builderForValue.build());
        onChanged();
      } else {
        sessionStateEventsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public Builder addAllSessionStateEvents(
        Iterable<? extends SessionStateEvent> values) {
      if (sessionStateEventsBuilder_ == null) {
        ensureSessionStateEventsIsMutable();
        // Makes the list private and then has the library helper add each element of values at the
        // end.
        com.android.tools.idea.protobuf.AbstractMessageLite.Builder.addAll(
            values, sessionStateEvents_);
        onChanged();
      } else {
        sessionStateEventsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public Builder clearSessionStateEvents() {
      if (sessionStateEventsBuilder_ == null) {
        // The list goes back to the shared empty list and bit 0x1 is cleared, since that list must
        // stay unmodified.
        sessionStateEvents_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        sessionStateEventsBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public Builder removeSessionStateEvents(int index) {
      if (sessionStateEventsBuilder_ == null) {
        // Removes the event at index, shifting later events down by one.
        ensureSessionStateEventsIsMutable();
        sessionStateEvents_.remove(index);
        onChanged();
      } else {
        sessionStateEventsBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public SessionStateEvent.Builder getSessionStateEventsBuilder(
        int index) {
      // Asking for an element builder switches the field permanently to the nested-builder form.
      return getSessionStateEventsFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public SessionStateEventOrBuilder getSessionStateEventsOrBuilder(
        int index) {
      if (sessionStateEventsBuilder_ == null) {
        // Reads from the plain list or from the nested builder, whichever is active.
        return sessionStateEvents_.get(index);  } else {
        return sessionStateEventsBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public List<? extends SessionStateEventOrBuilder> 
         getSessionStateEventsOrBuilderList() {
      // With a nested builder, returns its live OrBuilder list; otherwise a read-only view of the
      // plain list.
      if (sessionStateEventsBuilder_ != null) {
        return sessionStateEventsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(sessionStateEvents_);
      }
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public SessionStateEvent.Builder addSessionStateEventsBuilder() {
      // Appends a default event and returns its builder. The element counts toward the list even
      // if it is never edited.
      return getSessionStateEventsFieldBuilder().addBuilder(
          SessionStateEvent.getDefaultInstance());
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public SessionStateEvent.Builder addSessionStateEventsBuilder(
        int index) {
      // Same as above, but inserted at index.
      return getSessionStateEventsFieldBuilder().addBuilder(
          index, SessionStateEvent.getDefaultInstance());
    }
    /**
     * <code>repeated .google.devtools.testing.v1.DeviceSession.SessionStateEvent session_state_events = 14;</code>
     */
    public List<SessionStateEvent.Builder> 
         getSessionStateEventsBuilderList() {
      // Element builders for all events, which also forces the nested-builder form.
      return getSessionStateEventsFieldBuilder().getBuilderList();
    }
    private com.android.tools.idea.protobuf.RepeatedFieldBuilderV3<
        SessionStateEvent, SessionStateEvent.Builder, SessionStateEventOrBuilder> 
        getSessionStateEventsFieldBuilder() {
      // Created on first need from the current list. Whether bit 0x1 is set tells the nested
      // builder whether it may modify that list or must copy it first. The plain list is then set
      // to null so only one holder remains.
      if (sessionStateEventsBuilder_ == null) {
        sessionStateEventsBuilder_ = new com.android.tools.idea.protobuf.RepeatedFieldBuilderV3<
            SessionStateEvent, SessionStateEvent.Builder, SessionStateEventOrBuilder>(
                sessionStateEvents_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        sessionStateEvents_ = null;
      }
      return sessionStateEventsBuilder_;
    }

    /**
     * Either connectionInfo_ or connectionInfoBuilder_ holds the value, never both; creating the
     * nested builder moves the value into it.
     */
    private ConnectionInfo connectionInfo_;
    private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
        ConnectionInfo, ConnectionInfo.Builder, ConnectionInfoOrBuilder> connectionInfoBuilder_;
    /**
     * <code>.google.devtools.testing.v1.ConnectionInfo connection_info = 4;</code>
     * @return Whether the connectionInfo field is set.
     */
    public boolean hasConnectionInfo() {
      // An existing nested builder alone counts as set, even if it holds only defaults.
      return connectionInfoBuilder_ != null || connectionInfo_ != null;
    }
    /**
     * <code>.google.devtools.testing.v1.ConnectionInfo connection_info = 4;</code>
     * @return The connectionInfo.
     */
    public ConnectionInfo getConnectionInfo() {
      if (connectionInfoBuilder_ == null) {
        // Default instance when nothing is stored.
        return connectionInfo_ == null ? ConnectionInfo.getDefaultInstance() : connectionInfo_;
      } else {
        return connectionInfoBuilder_.getMessage();
      }
    }
    /**
     * <code>.google.devtools.testing.v1.ConnectionInfo connection_info = 4;</code>
     */
    public Builder setConnectionInfo(ConnectionInfo value) {
      // Null is rejected only on the direct path; the nested builder otherwise takes the value.
      if (connectionInfoBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        connectionInfo_ = value;
        onChanged();
      } else {
        connectionInfoBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>.google.devtools.testing.v1.ConnectionInfo connection_info = 4;</code>
     */
    public Builder setConnectionInfo(
        ConnectionInfo.Builder builderForValue) {
      if (connectionInfoBuilder_ == null) {
        // The given builder is built immediately; later edits to it are not seen here.
        connectionInfo_ = builderForValue.build();
        onChanged();
      } else {
        connectionInfoBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.google.devtools.testing.v1.ConnectionInfo connection_info = 4;</code>
     */
    public Builder mergeConnectionInfo(ConnectionInfo value) {
      if (connectionInfoBuilder_ == null) {
        // An existing value has value's set fields merged over it; with no existing value, value
        // is taken as given.
        if (connectionInfo_ != null) {
          connectionInfo_ =
            ConnectionInfo.newBuilder(connectionInfo_).mergeFrom(value).buildPartial();
        } else {
          connectionInfo_ = value;
        }
        onChanged();
      } else {
        connectionInfoBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>.google.devtools.testing.v1.ConnectionInfo connection_info = 4;</code>
     */
    public Builder clearConnectionInfo() {
      if (connectionInfoBuilder_ == null) {
        // Clearing drops the nested builder too, so hasConnectionInfo returns false afterwards.
        connectionInfo_ = null;
        onChanged();
      } else {
        connectionInfo_ = null;
        connectionInfoBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.google.devtools.testing.v1.ConnectionInfo connection_info = 4;</code>
     */
    public ConnectionInfo.Builder getConnectionInfoBuilder() {
      
      // Marks the builder changed first, since the caller may edit the value through the returned
      // builder.
      onChanged();
      return getConnectionInfoFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.devtools.testing.v1.ConnectionInfo connection_info = 4;</code>
     */
    public ConnectionInfoOrBuilder getConnectionInfoOrBuilder() {
      if (connectionInfoBuilder_ != null) {
        // A live nested builder is read directly so that edits in progress are visible.
        return connectionInfoBuilder_.getMessageOrBuilder();
      } else {
        return connectionInfo_ == null ?
            ConnectionInfo.getDefaultInstance() : connectionInfo_;
      }
    }
    /**
     * <code>.google.devtools.testing.v1.ConnectionInfo connection_info = 4;</code>
     */
    private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
        ConnectionInfo, ConnectionInfo.Builder, ConnectionInfoOrBuilder> 
        getConnectionInfoFieldBuilder() {
      // Seeded with the current value, or the default if unset, with this builder as parent; the
      // plain field is then set to null.
      if (connectionInfoBuilder_ == null) {
        connectionInfoBuilder_ = new com.android.tools.idea.protobuf.SingleFieldBuilderV3<
            ConnectionInfo, ConnectionInfo.Builder, ConnectionInfoOrBuilder>(
                getConnectionInfo(),
                getParentForChildren(),
                isClean());
        connectionInfo_ = null;
      }
      return connectionInfoBuilder_;
    }

    /**
     * Holds the TTL while a nested builder is in use; its content is meaningful only while
     * expirationCase_ is 13.
     */
    private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
        com.android.tools.idea.protobuf.Duration, com.android.tools.idea.protobuf.Duration.Builder, com.android.tools.idea.protobuf.DurationOrBuilder> ttlBuilder_;
    /**
     * <code>.google.protobuf.Duration ttl = 13;</code>
     * @return Whether the ttl field is set.
     */
    @Override
    public boolean hasTtl() {
      // True only while the oneof case is TTL.
      return expirationCase_ == 13;
    }
    /**
     * <code>.google.protobuf.Duration ttl = 13;</code>
     * @return The ttl.
     */
    @Override
    public com.android.tools.idea.protobuf.Duration getTtl() {
      // Each path checks the case first, so an expire time in the shared slot is never returned as
      // a TTL; otherwise the default Duration is returned.
      if (ttlBuilder_ == null) {
        if (expirationCase_ == 13) {
          return (com.android.tools.idea.protobuf.Duration) expiration_;
        }
        return com.android.tools.idea.protobuf.Duration.getDefaultInstance();
      } else {
        if (expirationCase_ == 13) {
          return ttlBuilder_.getMessage();
        }
        return com.android.tools.idea.protobuf.Duration.getDefaultInstance();
      }
    }
    /**
     * <code>.google.protobuf.Duration ttl = 13;</code>
     */
    public Builder setTtl(com.android.tools.idea.protobuf.Duration value) {
      // Storing a TTL sets the case to 13, which drops any expire time held in the shared slot.
      // Null is rejected only on the direct path.
      if (ttlBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        expiration_ = value;
        onChanged();
      } else {
        ttlBuilder_.setMessage(value);
      }
      // The case is assigned after the value, on both paths.
      expirationCase_ = 13;
      return this;
    }
    /**
     * <code>.google.protobuf.Duration ttl = 13;</code>
     */
    public Builder setTtl(
        com.android.tools.idea.protobuf.Duration.Builder builderForValue) {
      if (ttlBuilder_ == null) {
        // The given builder is built now and stored as the oneof value.
        expiration_ = builderForValue.build();
        onChanged();
      } else {
        ttlBuilder_.setMessage(builderForValue.build());
      }
      expirationCase_ = 13;
      return this;
    }
    /**
     * <code>.google.protobuf.Duration ttl = 13;</code>
     */
    public Builder mergeTtl(com.android.tools.idea.protobuf.Duration value) {
      if (ttlBuilder_ == null) {
        // Merges only into a TTL that is already set and is not the default Duration instance;
        // anything else is replaced. For example, with an expire time set, mergeTtl(d) stores d,
        // sets case 13 and the timestamp is gone.
        if (expirationCase_ == 13 &&
            expiration_ != com.android.tools.idea.protobuf.Duration.getDefaultInstance()) {
          expiration_ = com.android.tools.idea.protobuf.Duration.newBuilder((com.android.tools.idea.protobuf.Duration) expiration_)
              .mergeFrom(value).buildPartial();
        } else {
          expiration_ = value;
        }
        onChanged();
      } else {
        // With a nested builder, an existing TTL is merged; otherwise the nested builder is reset
        // to value.
        if (expirationCase_ == 13) {
          ttlBuilder_.mergeFrom(value);
        } else {
          ttlBuilder_.setMessage(value);
        }
      }
      expirationCase_ = 13;
      return this;
    }
    /**
     * <code>.google.protobuf.Duration ttl = 13;</code>
     */
    public Builder clearTtl() {
      if (ttlBuilder_ == null) {
        // Acts only when the TTL is the current member; clearing it while an expire time is set
        // leaves the expire time alone.
        if (expirationCase_ == 13) {
          expirationCase_ = 0;
          expiration_ = null;
          onChanged();
        }
      } else {
        if (expirationCase_ == 13) {
          expirationCase_ = 0;
          expiration_ = null;
        }
        // The nested builder is cleared in either case, so any stale TTL content in it is dropped.
        ttlBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.google.protobuf.Duration ttl = 13;</code>
     */
    public com.android.tools.idea.protobuf.Duration.Builder getTtlBuilder() {
      // Asking for the TTL builder makes TTL the current member and drops any expire time.
      return getTtlFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.Duration ttl = 13;</code>
     */
    @Override
    public com.android.tools.idea.protobuf.DurationOrBuilder getTtlOrBuilder() {
      // Reads the live nested builder only when TTL is current; otherwise the stored value or the
      // default.
      if ((expirationCase_ == 13) && (ttlBuilder_ != null)) {
        return ttlBuilder_.getMessageOrBuilder();
      } else {
        if (expirationCase_ == 13) {
          return (com.android.tools.idea.protobuf.Duration) expiration_;
        }
        return com.android.tools.idea.protobuf.Duration.getDefaultInstance();
      }
    }
    /**
     * <code>.google.protobuf.Duration ttl = 13;</code>
     */
    private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
        com.android.tools.idea.protobuf.Duration, com.android.tools.idea.protobuf.Duration.Builder, com.android.tools.idea.protobuf.DurationOrBuilder> 
        getTtlFieldBuilder() {
      if (ttlBuilder_ == null) {
        // When another member is current, the nested builder starts from a default Duration
        // instead of casting the wrong type.
        if (!(expirationCase_ == 13)) {
          expiration_ = com.android.tools.idea.protobuf.Duration.getDefaultInstance();
        }
        ttlBuilder_ = new com.android.tools.idea.protobuf.SingleFieldBuilderV3<
            com.android.tools.idea.protobuf.Duration, com.android.tools.idea.protobuf.Duration.Builder, com.android.tools.idea.protobuf.DurationOrBuilder>(
                (com.android.tools.idea.protobuf.Duration) expiration_,
                getParentForChildren(),
                isClean());
        // The slot is set to null because the nested builder now holds the TTL.
        expiration_ = null;
      }
      // Creating or returning the nested builder makes TTL the current case and notifies any
      // parent.
      expirationCase_ = 13;
      onChanged();;
      return ttlBuilder_;
    }

    /**
     * Holds the expire time while a nested builder is in use; meaningful only while
     * expirationCase_ is 5.
     */
    private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
        com.android.tools.idea.protobuf.Timestamp, com.android.tools.idea.protobuf.Timestamp.Builder, com.android.tools.idea.protobuf.TimestampOrBuilder> expireTimeBuilder_;
    /**
     * <code>.google.protobuf.Timestamp expire_time = 5;</code>
     * @return Whether the expireTime field is set.
     */
    @Override
    public boolean hasExpireTime() {
      // True only while the oneof case is expire time.
      return expirationCase_ == 5;
    }
    /**
     * <code>.google.protobuf.Timestamp expire_time = 5;</code>
     * @return The expireTime.
     */
    @Override
    public com.android.tools.idea.protobuf.Timestamp getExpireTime() {
      // Checks the case before reading, so a TTL in the slot is never cast to a Timestamp.
      if (expireTimeBuilder_ == null) {
        if (expirationCase_ == 5) {
          return (com.android.tools.idea.protobuf.Timestamp) expiration_;
        }
        return com.android.tools.idea.protobuf.Timestamp.getDefaultInstance();
      } else {
        if (expirationCase_ == 5) {
          return expireTimeBuilder_.getMessage();
        }
        return com.android.tools.idea.protobuf.Timestamp.getDefaultInstance();
      }
    }
    /**
     * <code>.google.protobuf.Timestamp expire_time = 5;</code>
     */
    public Builder setExpireTime(com.android.tools.idea.protobuf.Timestamp value) {
      // Setting an expire time makes case 5 current, replacing any TTL. Null is rejected on the
      // direct path.
      if (expireTimeBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        expiration_ = value;
        onChanged();
      } else {
        expireTimeBuilder_.setMessage(value);
      }
      expirationCase_ = 5;
      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp expire_time = 5;</code>
     */
    public Builder setExpireTime(
        com.android.tools.idea.protobuf.Timestamp.Builder builderForValue) {
      if (expireTimeBuilder_ == null) {
        // Built immediately and stored as the oneof value.
        expiration_ = builderForValue.build();
        onChanged();
      } else {
        expireTimeBuilder_.setMessage(builderForValue.build());
      }
      expirationCase_ = 5;
      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp expire_time = 5;</code>
     */
    public Builder mergeExpireTime(com.android.tools.idea.protobuf.Timestamp value) {
      if (expireTimeBuilder_ == null) {
        // Merges only into an existing expire time that is not the default Timestamp instance;
        // otherwise value replaces whatever was held, TTL included.
        if (expirationCase_ == 5 &&
            expiration_ != com.android.tools.idea.protobuf.Timestamp.getDefaultInstance()) {
          expiration_ = com.android.tools.idea.protobuf.Timestamp.newBuilder((com.android.tools.idea.protobuf.Timestamp) expiration_)
              .mergeFrom(value).buildPartial();
        } else {
          expiration_ = value;
        }
        onChanged();
      } else {
        // With a nested builder: merge if expire time is current, otherwise reset to value.
        if (expirationCase_ == 5) {
          expireTimeBuilder_.mergeFrom(value);
        } else {
          expireTimeBuilder_.setMessage(value);
        }
      }
      expirationCase_ = 5;
      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp expire_time = 5;</code>
     */
    public Builder clearExpireTime() {
      if (expireTimeBuilder_ == null) {
        // Clears only when expire time is current, so a held TTL is not affected.
        if (expirationCase_ == 5) {
          expirationCase_ = 0;
          expiration_ = null;
          onChanged();
        }
      } else {
        if (expirationCase_ == 5) {
          expirationCase_ = 0;
          expiration_ = null;
        }
        // The nested builder is emptied either way.
        expireTimeBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp expire_time = 5;</code>
     */
    public com.android.tools.idea.protobuf.Timestamp.Builder getExpireTimeBuilder() {
      // Getting this builder makes expire time the current member and discards any TTL.
      return getExpireTimeFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.Timestamp expire_time = 5;</code>
     */
    @Override
    public com.android.tools.idea.protobuf.TimestampOrBuilder getExpireTimeOrBuilder() {
      // Live nested builder when expire time is current and one exists; otherwise the stored value
      // or the default.
      if ((expirationCase_ == 5) && (expireTimeBuilder_ != null)) {
        return expireTimeBuilder_.getMessageOrBuilder();
      } else {
        if (expirationCase_ == 5) {
          return (com.android.tools.idea.protobuf.Timestamp) expiration_;
        }
        return com.android.tools.idea.protobuf.Timestamp.getDefaultInstance();
      }
    }
    /**
     * <code>.google.protobuf.Timestamp expire_time = 5;</code>
     */
    private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
        com.android.tools.idea.protobuf.Timestamp, com.android.tools.idea.protobuf.Timestamp.Builder, com.android.tools.idea.protobuf.TimestampOrBuilder> 
        getExpireTimeFieldBuilder() {
      if (expireTimeBuilder_ == null) {
        // Starts from a default Timestamp when the slot holds another member or nothing.
        if (!(expirationCase_ == 5)) {
          expiration_ = com.android.tools.idea.protobuf.Timestamp.getDefaultInstance();
        }
        expireTimeBuilder_ = new com.android.tools.idea.protobuf.SingleFieldBuilderV3<
            com.android.tools.idea.protobuf.Timestamp, com.android.tools.idea.protobuf.Timestamp.Builder, com.android.tools.idea.protobuf.TimestampOrBuilder>(
                (com.android.tools.idea.protobuf.Timestamp) expiration_,
                getParentForChildren(),
                isClean());
        // The nested builder now holds the value, so the shared slot is set to null.
        expiration_ = null;
      }
      // Expire time becomes the current case, and any parent is notified.
      expirationCase_ = 5;
      onChanged();;
      return expireTimeBuilder_;
    }

    /**
     * Direct value and nested builder for the inactivity timeout; only one holds it at a time.
     */
    private com.android.tools.idea.protobuf.Duration inactivityTimeout_;
    private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
        com.android.tools.idea.protobuf.Duration, com.android.tools.idea.protobuf.Duration.Builder, com.android.tools.idea.protobuf.DurationOrBuilder> inactivityTimeoutBuilder_;
    /**
     * <code>.google.protobuf.Duration inactivity_timeout = 7;</code>
     * @return Whether the inactivityTimeout field is set.
     */
    public boolean hasInactivityTimeout() {
      // A nested builder counts as set even if it holds the default.
      return inactivityTimeoutBuilder_ != null || inactivityTimeout_ != null;
    }
    /**
     * <code>.google.protobuf.Duration inactivity_timeout = 7;</code>
     * @return The inactivityTimeout.
     */
    public com.android.tools.idea.protobuf.Duration getInactivityTimeout() {
      if (inactivityTimeoutBuilder_ == null) {
        // Default Duration when unset.
        return inactivityTimeout_ == null ? com.android.tools.idea.protobuf.Duration.getDefaultInstance() : inactivityTimeout_;
      } else {
        return inactivityTimeoutBuilder_.getMessage();
      }
    }
    /**
     * <code>.google.protobuf.Duration inactivity_timeout = 7;</code>
     */
    public Builder setInactivityTimeout(com.android.tools.idea.protobuf.Duration value) {
      if (inactivityTimeoutBuilder_ == null) {
        // Null is rejected only when no nested builder is active.
        if (value == null) {
          throw new NullPointerException();
        }
        inactivityTimeout_ = value;
        onChanged();
      } else {
        inactivityTimeoutBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Duration inactivity_timeout = 7;</code>
     */
    public Builder setInactivityTimeout(
        com.android.tools.idea.protobuf.Duration.Builder builderForValue) {
      if (inactivityTimeoutBuilder_ == null) {
        // The given builder is built now; later edits to it are not seen.
        inactivityTimeout_ = builderForValue.build();
        onChanged();
      } else {
        inactivityTimeoutBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Duration inactivity_timeout = 7;</code>
     */
    public Builder mergeInactivityTimeout(com.android.tools.idea.protobuf.Duration value) {
      if (inactivityTimeoutBuilder_ == null) {
        // Merges value over an existing timeout, or takes value when none is set.
        if (inactivityTimeout_ != null) {
          inactivityTimeout_ =
            com.android.tools.idea.protobuf.Duration.newBuilder(inactivityTimeout_).mergeFrom(value).buildPartial();
        } else {
          inactivityTimeout_ = value;
        }
        onChanged();
      } else {
        inactivityTimeoutBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Duration inactivity_timeout = 7;</code>
     */
    public Builder clearInactivityTimeout() {
      if (inactivityTimeoutBuilder_ == null) {
        // Dropping both value and nested builder leaves the field unset.
        inactivityTimeout_ = null;
        onChanged();
      } else {
        inactivityTimeout_ = null;
        inactivityTimeoutBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Duration inactivity_timeout = 7;</code>
     */
    public com.android.tools.idea.protobuf.Duration.Builder getInactivityTimeoutBuilder() {
      
      // Marks the builder changed before returning a nested builder that may be edited later.
      onChanged();
      return getInactivityTimeoutFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.Duration inactivity_timeout = 7;</code>
     */
    public com.android.tools.idea.protobuf.DurationOrBuilder getInactivityTimeoutOrBuilder() {
      // Reads the live nested builder when it exists.
      if (inactivityTimeoutBuilder_ != null) {
        return inactivityTimeoutBuilder_.getMessageOrBuilder();
      } else {
        return inactivityTimeout_ == null ?
            com.android.tools.idea.protobuf.Duration.getDefaultInstance() : inactivityTimeout_;
      }
    }
    /**
     * <code>.google.protobuf.Duration inactivity_timeout = 7;</code>
     */
    private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
        com.android.tools.idea.protobuf.Duration, com.android.tools.idea.protobuf.Duration.Builder, com.android.tools.idea.protobuf.DurationOrBuilder> 
        getInactivityTimeoutFieldBuilder() {
      // Seeded from the current or default value; the plain field is then set to null to keep one
      // owner.
      if (inactivityTimeoutBuilder_ == null) {
        inactivityTimeoutBuilder_ = new com.android.tools.idea.protobuf.SingleFieldBuilderV3<
            com.android.tools.idea.protobuf.Duration, com.android.tools.idea.protobuf.Duration.Builder, com.android.tools.idea.protobuf.DurationOrBuilder>(
                getInactivityTimeout(),
                getParentForChildren(),
                isClean());
        inactivityTimeout_ = null;
      }
      return inactivityTimeoutBuilder_;
    }

    /**
     * Direct value and nested builder for the creation time.
     */
    private com.android.tools.idea.protobuf.Timestamp createTime_;
    private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
        com.android.tools.idea.protobuf.Timestamp, com.android.tools.idea.protobuf.Timestamp.Builder, com.android.tools.idea.protobuf.TimestampOrBuilder> createTimeBuilder_;
    /**
     * <code>.google.protobuf.Timestamp create_time = 8;</code>
     * @return Whether the createTime field is set.
     */
    public boolean hasCreateTime() {
      // A nested builder counts as set.
      return createTimeBuilder_ != null || createTime_ != null;
    }
    /**
     * <code>.google.protobuf.Timestamp create_time = 8;</code>
     * @return The createTime.
     */
    public com.android.tools.idea.protobuf.Timestamp getCreateTime() {
      if (createTimeBuilder_ == null) {
        // Default Timestamp when unset.
        return createTime_ == null ? com.android.tools.idea.protobuf.Timestamp.getDefaultInstance() : createTime_;
      } else {
        return createTimeBuilder_.getMessage();
      }
    }
    /**
     * <code>.google.protobuf.Timestamp create_time = 8;</code>
     */
    public Builder setCreateTime(com.android.tools.idea.protobuf.Timestamp value) {
      if (createTimeBuilder_ == null) {
        // Null is rejected on the direct path.
        if (value == null) {
          throw new NullPointerException();
        }
        createTime_ = value;
        onChanged();
      } else {
        createTimeBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp create_time = 8;</code>
     */
    public Builder setCreateTime(
        com.android.tools.idea.protobuf.Timestamp.Builder builderForValue) {
      if (createTimeBuilder_ == null) {
        // Built at once from the given builder.
        createTime_ = builderForValue.build();
        onChanged();
      } else {
        createTimeBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp create_time = 8;</code>
     */
    public Builder mergeCreateTime(com.android.tools.idea.protobuf.Timestamp value) {
      if (createTimeBuilder_ == null) {
        // Field-wise merge into an existing value, else take value.
        if (createTime_ != null) {
          createTime_ =
            com.android.tools.idea.protobuf.Timestamp.newBuilder(createTime_).mergeFrom(value).buildPartial();
        } else {
          createTime_ = value;
        }
        onChanged();
      } else {
        createTimeBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp create_time = 8;</code>
     */
    public Builder clearCreateTime() {
      if (createTimeBuilder_ == null) {
        // Clearing drops both holders.
        createTime_ = null;
        onChanged();
      } else {
        createTime_ = null;
        createTimeBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp create_time = 8;</code>
     */
    public com.android.tools.idea.protobuf.Timestamp.Builder getCreateTimeBuilder() {
      
      // Notifies first, since edits may follow through the returned builder.
      onChanged();
      return getCreateTimeFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.Timestamp create_time = 8;</code>
     */
    public com.android.tools.idea.protobuf.TimestampOrBuilder getCreateTimeOrBuilder() {
      // Live nested builder, or stored value, or default.
      if (createTimeBuilder_ != null) {
        return createTimeBuilder_.getMessageOrBuilder();
      } else {
        return createTime_ == null ?
            com.android.tools.idea.protobuf.Timestamp.getDefaultInstance() : createTime_;
      }
    }
    /**
     * <code>.google.protobuf.Timestamp create_time = 8;</code>
     */
    private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
        com.android.tools.idea.protobuf.Timestamp, com.android.tools.idea.protobuf.Timestamp.Builder, com.android.tools.idea.protobuf.TimestampOrBuilder> 
        getCreateTimeFieldBuilder() {
      if (createTimeBuilder_ == null) {
        // Created on first use from the current value; the plain field is then set to null.
        createTimeBuilder_ = new com.android.tools.idea.protobuf.SingleFieldBuilderV3<
            com.android.tools.idea.protobuf.Timestamp, com.android.tools.idea.protobuf.Timestamp.Builder, com.android.tools.idea.protobuf.TimestampOrBuilder>(
                getCreateTime(),
                getParentForChildren(),
                isClean());
        createTime_ = null;
      }
      return createTimeBuilder_;
    }

    /**
     * Direct value and nested builder for the active start time.
     */
    private com.android.tools.idea.protobuf.Timestamp activeStartTime_;
    private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
        com.android.tools.idea.protobuf.Timestamp, com.android.tools.idea.protobuf.Timestamp.Builder, com.android.tools.idea.protobuf.TimestampOrBuilder> activeStartTimeBuilder_;
    /**
     * <code>.google.protobuf.Timestamp active_start_time = 9;</code>
     * @return Whether the activeStartTime field is set.
     */
    public boolean hasActiveStartTime() {
      // A nested builder counts as set.
      return activeStartTimeBuilder_ != null || activeStartTime_ != null;
    }
    /**
     * <code>.google.protobuf.Timestamp active_start_time = 9;</code>
     * @return The activeStartTime.
     */
    public com.android.tools.idea.protobuf.Timestamp getActiveStartTime() {
      if (activeStartTimeBuilder_ == null) {
        // Default Timestamp when unset.
        return activeStartTime_ == null ? com.android.tools.idea.protobuf.Timestamp.getDefaultInstance() : activeStartTime_;
      } else {
        return activeStartTimeBuilder_.getMessage();
      }
    }
    /**
     * <code>.google.protobuf.Timestamp active_start_time = 9;</code>
     */
    public Builder setActiveStartTime(com.android.tools.idea.protobuf.Timestamp value) {
      if (activeStartTimeBuilder_ == null) {
        // Null is rejected on the direct path.
        if (value == null) {
          throw new NullPointerException();
        }
        activeStartTime_ = value;
        onChanged();
      } else {
        activeStartTimeBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp active_start_time = 9;</code>
     */
    public Builder setActiveStartTime(
        com.android.tools.idea.protobuf.Timestamp.Builder builderForValue) {
      if (activeStartTimeBuilder_ == null) {
        // Built at once from the given builder.
        activeStartTime_ = builderForValue.build();
        onChanged();
      } else {
        activeStartTimeBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp active_start_time = 9;</code>
     */
    public Builder mergeActiveStartTime(com.android.tools.idea.protobuf.Timestamp value) {
      if (activeStartTimeBuilder_ == null) {
        // Field-wise merge into an existing value, else take value.
        if (activeStartTime_ != null) {
          activeStartTime_ =
            com.android.tools.idea.protobuf.Timestamp.newBuilder(activeStartTime_).mergeFrom(value).buildPartial();
        } else {
          activeStartTime_ = value;
        }
        onChanged();
      } else {
        activeStartTimeBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp active_start_time = 9;</code>
     */
    public Builder clearActiveStartTime() {
      if (activeStartTimeBuilder_ == null) {
        // Clearing drops both holders.
        activeStartTime_ = null;
        onChanged();
      } else {
        activeStartTime_ = null;
        activeStartTimeBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp active_start_time = 9;</code>
     */
    public com.android.tools.idea.protobuf.Timestamp.Builder getActiveStartTimeBuilder() {
      
      // Notifies first, then hands out the nested builder.
      onChanged();
      return getActiveStartTimeFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.Timestamp active_start_time = 9;</code>
     */
    public com.android.tools.idea.protobuf.TimestampOrBuilder getActiveStartTimeOrBuilder() {
      // Live nested builder, or stored value, or default.
      if (activeStartTimeBuilder_ != null) {
        return activeStartTimeBuilder_.getMessageOrBuilder();
      } else {
        return activeStartTime_ == null ?
            com.android.tools.idea.protobuf.Timestamp.getDefaultInstance() : activeStartTime_;
      }
    }
    /**
     * <code>.google.protobuf.Timestamp active_start_time = 9;</code>
     */
    private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
        com.android.tools.idea.protobuf.Timestamp, com.android.tools.idea.protobuf.Timestamp.Builder, com.android.tools.idea.protobuf.TimestampOrBuilder> 
        getActiveStartTimeFieldBuilder() {
      if (activeStartTimeBuilder_ == null) {
        // Created on first use; the plain field is then set to null.
        activeStartTimeBuilder_ = new com.android.tools.idea.protobuf.SingleFieldBuilderV3<
            com.android.tools.idea.protobuf.Timestamp, com.android.tools.idea.protobuf.Timestamp.Builder, com.android.tools.idea.protobuf.TimestampOrBuilder>(
                getActiveStartTime(),
                getParentForChildren(),
                isClean());
        activeStartTime_ = null;
      }
      return activeStartTimeBuilder_;
    }

    /**
     * Direct value and nested builder for the total billing duration.
     */
    private com.android.tools.idea.protobuf.Duration totalBillingDuration_;
    private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
        com.android.tools.idea.protobuf.Duration, com.android.tools.idea.protobuf.Duration.Builder, com.android.tools.idea.protobuf.DurationOrBuilder> totalBillingDurationBuilder_;
    /**
     * <code>.google.protobuf.Duration total_billing_duration = 10;</code>
     * @return Whether the totalBillingDuration field is set.
     */
    public boolean hasTotalBillingDuration() {
      // A nested builder counts as set.
      return totalBillingDurationBuilder_ != null || totalBillingDuration_ != null;
    }
    /**
     * <code>.google.protobuf.Duration total_billing_duration = 10;</code>
     * @return The totalBillingDuration.
     */
    public com.android.tools.idea.protobuf.Duration getTotalBillingDuration() {
      if (totalBillingDurationBuilder_ == null) {
        // Default Duration when unset.
        return totalBillingDuration_ == null ? com.android.tools.idea.protobuf.Duration.getDefaultInstance() : totalBillingDuration_;
      } else {
        return totalBillingDurationBuilder_.getMessage();
      }
    }
    /**
     * <code>.google.protobuf.Duration total_billing_duration = 10;</code>
     */
    public Builder setTotalBillingDuration(com.android.tools.idea.protobuf.Duration value) {
      if (totalBillingDurationBuilder_ == null) {
        // Null is rejected on the direct path.
        if (value == null) {
          throw new NullPointerException();
        }
        totalBillingDuration_ = value;
        onChanged();
      } else {
        totalBillingDurationBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Duration total_billing_duration = 10;</code>
     */
    public Builder setTotalBillingDuration(
        com.android.tools.idea.protobuf.Duration.Builder builderForValue) {
      if (totalBillingDurationBuilder_ == null) {
        // Built at once from the given builder.
        totalBillingDuration_ = builderForValue.build();
        onChanged();
      } else {
        totalBillingDurationBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Duration total_billing_duration = 10;</code>
     */
    public Builder mergeTotalBillingDuration(com.android.tools.idea.protobuf.Duration value) {
      if (totalBillingDurationBuilder_ == null) {
        // Field-wise merge into an existing value, else take value.
        if (totalBillingDuration_ != null) {
          totalBillingDuration_ =
            com.android.tools.idea.protobuf.Duration.newBuilder(totalBillingDuration_).mergeFrom(value).buildPartial();
        } else {
          totalBillingDuration_ = value;
        }
        onChanged();
      } else {
        totalBillingDurationBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Duration total_billing_duration = 10;</code>
     */
    public Builder clearTotalBillingDuration() {
      if (totalBillingDurationBuilder_ == null) {
        // Clearing drops both holders.
        totalBillingDuration_ = null;
        onChanged();
      } else {
        totalBillingDuration_ = null;
        totalBillingDurationBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Duration total_billing_duration = 10;</code>
     */
    public com.android.tools.idea.protobuf.Duration.Builder getTotalBillingDurationBuilder() {
      
      // Notifies first, then hands out the nested builder.
      onChanged();
      return getTotalBillingDurationFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.Duration total_billing_duration = 10;</code>
     */
    public com.android.tools.idea.protobuf.DurationOrBuilder getTotalBillingDurationOrBuilder() {
      // Live nested builder, or stored value, or default.
      if (totalBillingDurationBuilder_ != null) {
        return totalBillingDurationBuilder_.getMessageOrBuilder();
      } else {
        return totalBillingDuration_ == null ?
            com.android.tools.idea.protobuf.Duration.getDefaultInstance() : totalBillingDuration_;
      }
    }
    /**
     * <code>.google.protobuf.Duration total_billing_duration = 10;</code>
     */
    private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
        com.android.tools.idea.protobuf.Duration, com.android.tools.idea.protobuf.Duration.Builder, com.android.tools.idea.protobuf.DurationOrBuilder> 
        getTotalBillingDurationFieldBuilder() {
      if (totalBillingDurationBuilder_ == null) {
        // Created on first use; the plain field is then set to null.
        totalBillingDurationBuilder_ = new com.android.tools.idea.protobuf.SingleFieldBuilderV3<
            com.android.tools.idea.protobuf.Duration, com.android.tools.idea.protobuf.Duration.Builder, com.android.tools.idea.protobuf.DurationOrBuilder>(
                getTotalBillingDuration(),
                getParentForChildren(),
                isClean());
        totalBillingDuration_ = null;
      }
      return totalBillingDurationBuilder_;
    }

    /**
     * Direct value and nested builder for the device list.
     */
    private TestExecution.AndroidDeviceList androidDeviceList_;
    private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
        TestExecution.AndroidDeviceList, TestExecution.AndroidDeviceList.Builder, TestExecution.AndroidDeviceListOrBuilder> androidDeviceListBuilder_;
    /**
     * <code>.google.devtools.testing.v1.AndroidDeviceList android_device_list = 12;</code>
     * @return Whether the androidDeviceList field is set.
     */
    public boolean hasAndroidDeviceList() {
      // A nested builder counts as set.
      return androidDeviceListBuilder_ != null || androidDeviceList_ != null;
    }
    /**
     * <code>.google.devtools.testing.v1.AndroidDeviceList android_device_list = 12;</code>
     * @return The androidDeviceList.
     */
    public TestExecution.AndroidDeviceList getAndroidDeviceList() {
      if (androidDeviceListBuilder_ == null) {
        // Default device list when unset.
        return androidDeviceList_ == null ? TestExecution.AndroidDeviceList.getDefaultInstance() : androidDeviceList_;
      } else {
        return androidDeviceListBuilder_.getMessage();
      }
    }
    /**
     * <code>.google.devtools.testing.v1.AndroidDeviceList android_device_list = 12;</code>
     */
    public Builder setAndroidDeviceList(TestExecution.AndroidDeviceList value) {
      if (androidDeviceListBuilder_ == null) {
        // Null is rejected on the direct path.
        if (value == null) {
          throw new NullPointerException();
        }
        androidDeviceList_ = value;
        onChanged();
      } else {
        androidDeviceListBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>.google.devtools.testing.v1.AndroidDeviceList android_device_list = 12;</code>
     */
    public Builder setAndroidDeviceList(
        TestExecution.AndroidDeviceList.Builder builderForValue) {
      if (androidDeviceListBuilder_ == null) {
        // Built at once from the given builder.
        androidDeviceList_ = builderForValue.build();
        onChanged();
      } else {
        androidDeviceListBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.google.devtools.testing.v1.AndroidDeviceList android_device_list = 12;</code>
     */
    public Builder mergeAndroidDeviceList(TestExecution.AndroidDeviceList value) {
      if (androidDeviceListBuilder_ == null) {
        // Merges value into an existing list message field by field, else takes value.
        if (androidDeviceList_ != null) {
          androidDeviceList_ =
            TestExecution.AndroidDeviceList.newBuilder(androidDeviceList_).mergeFrom(value).buildPartial();
        } else {
          androidDeviceList_ = value;
        }
        onChanged();
      } else {
        androidDeviceListBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>.google.devtools.testing.v1.AndroidDeviceList android_device_list = 12;</code>
     */
    public Builder clearAndroidDeviceList() {
      if (androidDeviceListBuilder_ == null) {
        // Clearing drops both holders.
        androidDeviceList_ = null;
        onChanged();
      } else {
        androidDeviceList_ = null;
        androidDeviceListBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.google.devtools.testing.v1.AndroidDeviceList android_device_list = 12;</code>
     */
    public TestExecution.AndroidDeviceList.Builder getAndroidDeviceListBuilder() {
      
      // Notifies first, then hands out the nested builder.
      onChanged();
      return getAndroidDeviceListFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.devtools.testing.v1.AndroidDeviceList android_device_list = 12;</code>
     */
    public TestExecution.AndroidDeviceListOrBuilder getAndroidDeviceListOrBuilder() {
      // Live nested builder, or stored value, or default.
      if (androidDeviceListBuilder_ != null) {
        return androidDeviceListBuilder_.getMessageOrBuilder();
      } else {
        return androidDeviceList_ == null ?
            TestExecution.AndroidDeviceList.getDefaultInstance() : androidDeviceList_;
      }
    }
    /**
     * <code>.google.devtools.testing.v1.AndroidDeviceList android_device_list = 12;</code>
     */
    private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
        TestExecution.AndroidDeviceList, TestExecution.AndroidDeviceList.Builder, TestExecution.AndroidDeviceListOrBuilder> 
        getAndroidDeviceListFieldBuilder() {
      if (androidDeviceListBuilder_ == null) {
        // Created on first use; the plain field is then set to null.
        androidDeviceListBuilder_ = new com.android.tools.idea.protobuf.SingleFieldBuilderV3<
            TestExecution.AndroidDeviceList, TestExecution.AndroidDeviceList.Builder, TestExecution.AndroidDeviceListOrBuilder>(
                getAndroidDeviceList(),
                getParentForChildren(),
                isClean());
        androidDeviceList_ = null;
      }
      return androidDeviceListBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Calls the base class; final, so the handling of unknown fields cannot be overridden.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:google.devtools.testing.v1.DeviceSession)
  }

  // @@protoc_insertion_point(class_scope:google.devtools.testing.v1.DeviceSession)
  private static final DeviceSession DEFAULT_INSTANCE;
  static {
    // Built once when the class loads, from the default constructor. newBuilder, toBuilder and
    // mergeFrom check against this exact object.
    DEFAULT_INSTANCE = new DeviceSession();
  }

  public static DeviceSession getDefaultInstance() {
    // Returns the shared default session; every getter on it returns its field's default.
    return DEFAULT_INSTANCE;
  }

  private static final com.android.tools.idea.protobuf.Parser<DeviceSession>
      PARSER = new com.android.tools.idea.protobuf.AbstractParser<DeviceSession>() {
    @Override
    public DeviceSession parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Builds a session by running the stream constructor; the base AbstractParser supplies the
      // parseFrom entry points used above.
      return new DeviceSession(input, extensionRegistry);
    }
  };

  public static com.android.tools.idea.protobuf.Parser<DeviceSession> parser() {
    // Shared parser, also used by the static parseFrom methods.
    return PARSER;
  }

  @Override
  public com.android.tools.idea.protobuf.Parser<DeviceSession> getParserForType() {
    // Same parser, reached from an instance.
    return PARSER;
  }

  @Override
  public DeviceSession getDefaultInstanceForType() {
    // Same shared default instance, reached from an instance.
    return DEFAULT_INSTANCE;
  }

}
