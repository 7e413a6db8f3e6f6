package net.torvitro.easypokemonmap;

/**
 * Declares no fields or methods. Nothing in the app uses it.
 */
public class Pokemon {
}
