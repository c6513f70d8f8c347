// Seeded pseudo-random generator (48-bit linear congruential) for the game's random draws.
package unnamed;

public final class Rng
{
    private long state;

    public Rng() {
        seed((int)System.currentTimeMillis());
    }

    // Restarts the sequence from the given seed.
    public final void seed( int s ) {
        state = (s ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
    }

    // Next value of the sequence, a non-negative 31-bit int.
    public final int next() {
        state = (state * 0x5DEECE66DL + 0xBL) & 0xFFFFFFFFFFFFL;
        return (int)(state >>> 17);
    }
}
