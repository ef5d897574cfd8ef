package workdata;

/** A work spec id with its generation (WorkGenerationalId, generation first as the fragment passes it). */
public final class GenerationalId {
    public final int generation;
    public final String id;

    public GenerationalId(int generation, String id) {
        this.generation = generation;
        this.id = id;
    }
}
