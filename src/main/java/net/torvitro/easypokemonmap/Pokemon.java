package net.torvitro.easypokemonmap;

/**
 * Declares no fields or methods. Nothing shown uses it.
 */
public class Pokemon {
}
