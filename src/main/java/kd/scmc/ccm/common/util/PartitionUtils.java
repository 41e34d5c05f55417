package kd.scmc.ccm.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表分批工具
 */
public class PartitionUtils {

    /**
     * 按批次大小切分为连续的子列表
     * @param list 原列表
     * @param size 每批大小
     * @return 子列表，最后一批可能不足size
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        for (int from = 0; from < list.size(); from += size) {
            parts.add(list.subList(from, Math.min(from + size, list.size())));
        }
        return parts;
    }
}
