/**
 * Pairs an integer id with a long time value; both fields stay mutable.
 */
public class ResultStruct {

    int id;
    long time;

    ResultStruct(int id, long time) {
        this.id = id;
        this.time = time;
    }
}
