package com.android.studio.ml.journeys;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

/** The root tag of a journey file: its name attribute, its description and its actions. */
public interface JourneyDomElement extends DomElement {
  GenericAttributeValue<String> getName();

  DescriptionDomElement getDescription();

  ActionsDomElement getActions();
}
