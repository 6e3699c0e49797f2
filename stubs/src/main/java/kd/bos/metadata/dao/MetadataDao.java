/*
 * Stand-in for the host platform's metadata store: looks entities up in the meta route's T_META_ENTITYINFO that
 * standin.Store keeps (id -> entity number; the stand-in's metadata id is the entity number) and reads their runtime
 * metadata from the entity metadata files.
 */
package kd.bos.metadata.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;
import standin.Store;

public class MetadataDao {

    /** 实体标识 -> 元数据 id；不存在时为 null */
    public static String getIdByNumber(String number, MetaCategory category) {
        return lookup("SELECT FENTITYID FROM T_META_ENTITYINFO WHERE FENTITYKEY = ?", number);
    }

    /** 按元数据 id 读取运行期实体元数据；不存在时为 null */
    public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
        String number = lookup("SELECT FENTITYKEY FROM T_META_ENTITYINFO WHERE FENTITYID = ?", id);
        return number == null ? null : new EntityMetadata(EntityMetadataCache.getDataEntityType(number));
    }

    private static String lookup(String sql, String value) {
        synchronized (Store.class) {
            try (PreparedStatement statement = Store.connection().prepareStatement(sql)) {
                statement.setString(1, value);
                try (ResultSet rs = statement.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
