package com.android.studio.ml

import org.jetbrains.annotations.Nls

/** An error, which can be displayed to the user. */
sealed class ConversationError {
  enum class ExtraDataKey {
    CauseMessage, NetworkStatusCode, ClientSideRateLimitCap, Severity, Title
  }

  /** The severity of an error. */
  enum class Severity {
    Warning,

    Error
  }

  /** Returns a generic error with additional information. */
  class Generic(val causeMessage: String?) : ConversationError() {
    override val severity: Severity = Severity.Error

    /**
     * These getters look up the bundle text on every read rather than caching it.
     */
    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.generic.title", causeMessage ?: "")

    /**
     * A null cause is passed as an empty string, so both the title and the message still format
     * without a cause message.
     */
    override val message: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.generic.message", causeMessage ?: "")
  }

  /**
   * The title and message are displayed to the user.
   */
  data class Warning(override val title: String, override val message: String) : ConversationError() {
    /**
     * Apart from SlashCommandError, whose severity comes from the caller, this is the only error
     * that carries Severity.Warning.
     */
    override val severity: Severity = Severity.Warning
  }

  /**
   * A network error. See [statusCode] for details.
   */
  class Network(val statusCode: String, val statusMessage: String?) : ConversationError() {
    override val severity: Severity = Severity.Error

    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.generic.title")

    /**
     * statusMessage may be null and is then formatted as an empty string; statusCode is always the
     * first argument.
     */
    override val message: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.generic.message", statusCode, statusMessage ?: "")
  }

  /**
   * Represents errors related to authentication that may occur when making network requests.
   */
  object Unauthenticated : ConversationError() {
    /**
     * Unauthenticated carries no data, so it is a single shared instance.
     */
    override val severity: Severity = Severity.Error

    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.unauthenticated.title")

    override val message: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.unauthenticated.message")
  }

  /**
   * Represents errors related to server-side rate limit that may occur when making network requests.
   */
  object ServerSideRateLimit : ConversationError() {
    override val severity: Severity = Severity.Error

    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.resourceExhausted.title")

    override val message: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.resourceExhausted.message")
  }

  /**
   * The client has enforced a cap on the number of requests.
   */
  class ClientSideRateLimit(val cap: Int) : ConversationError() {
    override val severity: Severity = Severity.Error

    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.clientSideRateLimit.title")

    override val message: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.clientSideRateLimit.message", cap)
  }

  /**
   * If users run bad slash commands or if the slash command fails to execute, raise an error like
   * this.
   */
  class SlashCommandError(override val message: String, override val severity: ConversationError.Severity) : ConversationError() {
    /**
     * Only the title is looked up in the bundle; the message is shown exactly as the caller passed
     * it.
     */
    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.commands.title")
  }

  /**
   * Represents errors related to PERMISSION_DENIED errors.
   */
  object Geolock : ConversationError() {
    override val severity: Severity = Severity.Error

    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.permissionDenied.title")

    override val message: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.permissionDenied.message")
  }

  /**
   * Subclasses must supply user-facing, localized text here.
   */
  @get:Nls
  abstract val title: String

  @get:Nls
  abstract val message: String

  @get:Nls
  abstract val severity: Severity
}
