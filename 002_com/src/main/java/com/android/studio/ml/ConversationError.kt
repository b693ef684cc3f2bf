package com.android.studio.ml

import org.jetbrains.annotations.Nls

/**
 * An error, which can be displayed to the user. [actions] are keys the active provider's [ErrorHandler] turns into
 * actions; [helpLinks] are pages about the error.
 */
sealed class ModelError {
  enum class ExtraDataKey {
    CauseMessage, NetworkStatusCode, ClientSideRateLimitCap, Severity, Title
  }

  /** The severity of an error. */
  enum class Severity {
    Warning,

    Error
  }

  /** A page about an error. */
  data class HelpLink(val title: String, val url: String)

  /** An error as the provider words it. */
  data class Error(override val title: String, override val message: String, override val actions: List<String> = emptyList()) : ModelError() {
    override val severity: Severity = Severity.Error
  }

  /** An answer withheld because it recites a blocked source. */
  data class CitationBlockingError(override val title: String, override val message: String) : ModelError() {
    override val severity: Severity = Severity.Error
  }

  /** Returns a generic error with additional information. */
  class Generic(val causeMessage: String?) : ModelError() {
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
  data class Warning(override val title: String, override val message: String) : ModelError() {
    /**
     * Apart from SlashCommandError, whose severity comes from the caller, this is the only error
     * that carries Severity.Warning.
     */
    override val severity: Severity = Severity.Warning
  }

  /**
   * A network error. See [statusCode] for details.
   */
  class Network(val statusCode: String, val statusMessage: String?) : ModelError() {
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
  object Unauthenticated : ModelError() {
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
  object ServerSideRateLimit : ModelError() {
    override val severity: Severity = Severity.Error

    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.resourceExhausted.title")

    override val message: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.resourceExhausted.message")
  }

  /**
   * The client has enforced a cap on the number of requests.
   */
  class ClientSideRateLimit(val cap: Int) : ModelError() {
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
  class SlashCommandError(override val message: String, override val severity: Severity) : ModelError() {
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
  object Geolock : ModelError() {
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

  open val actions: List<String> get() = emptyList()

  open val helpLinks: List<HelpLink> get() = emptyList()
}
