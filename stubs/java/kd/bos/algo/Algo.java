// Stand-in for the host platform: opens a DataSet scope.
package kd.bos.algo;

public class Algo {

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
