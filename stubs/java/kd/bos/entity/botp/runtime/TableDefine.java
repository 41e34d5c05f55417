// Stand-in for the host platform: the entity that a BOTP table id stands for.
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private final String entityNumber;

    public TableDefine(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
