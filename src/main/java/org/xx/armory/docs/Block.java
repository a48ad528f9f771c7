package org.xx.armory.docs;

/**
 * A block of a Document: a Paragraph or a Table (a TableCell is one too). Renderers tell them apart
 * with instanceof.
 */
public interface Block
{
}
