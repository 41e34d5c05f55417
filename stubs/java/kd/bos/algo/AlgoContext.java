// Stand-in for the host platform: the scope of DataSet work; closing it does nothing here.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
