/*
 * Keeps the prompt templates of each scheme in an enum-keyed map and derives views from it: a
 * total count, whether any prompt exists, and merged lists in which a Project template replaces an
 * IDE template of the same name. Equality compares the whole map, and copy deep-copies every
 * template into fresh lists.
 */
package com.android.studio.ml.templates

import java.util.EnumMap

class Templates {
  val values: MutableMap<PromptTemplateScheme, MutableList<PromptTemplate>> =
    EnumMap(PromptTemplateScheme::class.java)

  fun newPromptTemplate(name: String, enabled: Boolean) = PromptTemplate(name, "", enabled)

  /**
   * A null or absent scheme yields an empty list, which is not stored in the map.
   */
  fun getTemplates(scheme: PromptTemplateScheme?) = values[scheme] ?: emptyList()

  fun setTemplates(scheme: PromptTemplateScheme, templates: MutableList<PromptTemplate>) {
    values[scheme] = templates
  }

  fun add(scheme: PromptTemplateScheme, template: PromptTemplate) {
    values.getOrPut(scheme) { mutableListOf() }.add(template)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Templates) return false
    return values == other.values
  }

  override fun hashCode() = values.hashCode()

  fun remove(scheme: PromptTemplateScheme, template: PromptTemplate) {
    values[scheme]?.remove(template)
  }

  /**
   * @param forPopup If true, only consider prompts that are enabled.
   */
  fun hasPrompts(forPopup: Boolean): Boolean {
    return PromptTemplateScheme.entries.any {
      var prompts = values[it] ?: emptyList()
      if (forPopup) {
        prompts = prompts.filter { it.enabled }
      }
      prompts.isNotEmpty()
    }
  }

  fun getEffectivePrompts(forPopup: Boolean): List<PromptTemplate> {
    val effective = mutableMapOf<String, PromptTemplate>()

    // IDE is processed before Project, so for a shared name the Project template wins; e.g. IDE
    // "A" and Project "A" give one entry, the Project one, kept at the position where "A" was
    // first inserted.
    arrayOf(PromptTemplateScheme.IDE, PromptTemplateScheme.Project).forEach { scheme ->
      var prompts = values[scheme] ?: emptyList()
      if (forPopup) {
        prompts = prompts.filter { it.enabled }
      }
      prompts.forEach {
        effective[it.name] = it
      }
    }

    return effective.values.toList()
  }

  fun getSlashCommandsPrompts(): List<PromptTemplate> {
    val effective = mutableMapOf<String, PromptTemplate>()

    arrayOf(PromptTemplateScheme.IDE, PromptTemplateScheme.Project).forEach { scheme ->
      val prompts = values[scheme] ?: emptyList()
      // Uses the same name-override rule, but only showInSlashCommands filters here; the enabled
      // flag is ignored.
      prompts.filter{it.showInSlashCommands}.forEach {
        effective[it.name] = it
      }
    }

    return effective.values.toList()
  }

  fun count(): Int {
    // Counts every stored template, duplicates across schemes included, so it can exceed the size
    // of getEffectivePrompts.
    return values.values.sumOf { it.size }
  }

  fun copy(): Templates {
    // Every scheme gets a list, even one absent from the source, so the copy's map may hold keys
    // the original lacks.
    val new =
      PromptTemplateScheme.entries.associateWith {
        (values[it] ?: emptyList()).map { it.copy() }.toMutableList()
      }

    return Templates().apply { values.putAll(new) }
  }
}
