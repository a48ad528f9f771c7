package org.xx.armory.docs;

import org.xx.armory.commons.NameObjectBag;

/**
 * The values a Template puts in place of its placeholders, by name; names are matched without
 * case, as the placeholders are.
 */
public class TemplateContext extends NameObjectBag
{
}
