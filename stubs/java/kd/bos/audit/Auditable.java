// Stand-in for the host platform: a timed block that ends on close.
package kd.bos.audit;

public interface Auditable extends AutoCloseable {

    @Override
    void close();
}
