// Stand-in for the code-assist API's model classes (JSON beans): the members the plug-in and the service's stand-in use.
package com.google.api.services.cloudcode_pa.v1internal.model

import com.google.api.client.json.GenericJson
import com.google.api.client.util.Key

/** Who the client is: the IDE and the plug-in's version. */
class ClientMetadata : GenericJson() {
  @field:Key var ideType: String? = null
  @field:Key var pluginVersion: String? = null
}

/** A tier the user holds or may take; a licensed tier needs a Cloud project of the user's choice. */
class GeminiUserTier : GenericJson() {
  @field:Key var id: String? = null
  @field:Key var name: String? = null
  @field:Key var userDefinedCloudaicompanionProject: Boolean? = null
}

/** The setter returns the request, as the client library's do. */
class LoadCodeAssistRequest : GenericJson() {
  @Key private var metadata: ClientMetadata? = null
  @field:Key var cloudaicompanionProject: String? = null
  fun getMetadata() = metadata
  fun setMetadata(metadata: ClientMetadata?): LoadCodeAssistRequest = apply { this.metadata = metadata }
}

/** The user's tier ([currentTier] null for a user not yet onboarded), the tiers open to them and their project. */
class LoadCodeAssistResponse : GenericJson() {
  @field:Key var currentTier: GeminiUserTier? = null
  @field:Key var allowedTiers: List<GeminiUserTier>? = null
  @field:Key var cloudaicompanionProject: String? = null
}

class OnboardUserRequest : GenericJson() {
  @field:Key var tierId: String? = null
  @field:Key var cloudaicompanionProject: String? = null
  @field:Key var metadata: ClientMetadata? = null
}

/** A chat message; author is USER or SYSTEM. The setters return the message, as the client library's do. */
class ChatMessage : GenericJson() {
  @Key private var content: String? = null
  @Key private var author: String? = null
  fun getContent() = content
  fun getAuthor() = author
  fun setContent(content: String?): ChatMessage = apply { this.content = content }
  fun setAuthor(author: String?): ChatMessage = apply { this.author = author }
}

class GenerateChatRequest : GenericJson() {
  @field:Key var project: String? = null
  @field:Key var history: List<ChatMessage>? = null
  @field:Key var userMessage: String? = null
  @field:Key var agentId: String? = null
  @field:Key var metadata: ClientMetadata? = null
}

/** A piece of a chat answer: its markdown, the sources it recites, the files it used and the file changes it proposes. */
class GenerateChatResponse : GenericJson() {
  @field:Key var markdown: String? = null
  @field:Key var citations: List<Citation>? = null
  @field:Key var promptCitations: List<Citation>? = null
  @field:Key var fileUsage: FileUsage? = null
  @field:Key var workspaceChange: WorkspaceChange? = null
  @field:Key var agentProcessingDetails: AgentProcessingDetails? = null
  @field:Key var yieldInfo: YieldInfo? = null
}

/** A source recited by the text between [startIndex] and [endIndex]: a web [uri], or a [repository]'s file [uri]. */
class Citation : GenericJson() {
  @field:Key var startIndex: Int? = null
  @field:Key var endIndex: Int? = null
  @field:Key var uri: String? = null
  @field:Key var repository: String? = null
  @field:Key var license: String? = null
}

class FileUsage : GenericJson() {
  @field:Key var includedFiles: List<String>? = null
  @field:Key var partiallyIncludedFiles: List<String>? = null
}

class WorkspaceChange : GenericJson() {
  @field:Key var files: List<FileChange>? = null
}

class FileChange : GenericJson() {
  @field:Key var filePath: String = ""
  @field:Key var newText: String = ""
  @field:Key var codeBlockIndex: Int? = null
}

class AgentDisplayProperties : GenericJson() {
  @field:Key var displayName: String = ""
  @field:Key var displayDescription: String = ""
  @field:Key var logoUri: String? = null
}

/** An agent the chat can hand a query to, named by its [handle] after `@`. */
class Agent : GenericJson() {
  @field:Key var agentId: String = ""
  @field:Key var handle: String = ""
  @field:Key var displayProperties: AgentDisplayProperties = AgentDisplayProperties()
}

class ListAgentsResponse : GenericJson() {
  @field:Key var agents: List<Agent>? = null
}

class AgentProcessingDetails : GenericJson() {
  @field:Key var agentId: String = ""
}

/** Where an agent stops to ask the user, e.g. before a mutating operation, with the button that goes on. */
class YieldInfo : GenericJson() {
  @field:Key var yieldType: String? = null
  @field:Key var buttonText: String = ""
}

class YieldedUserInput : GenericJson() {
  @field:Key var consented: Boolean? = null
}
