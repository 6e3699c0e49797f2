/* Stand-in for the host platform: hands out the ORM data manager of an entity type. */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.dataentity.DataManagerImplement;

public class DataManagerUtils {

    public static DataManagerImplement getDataManager(IDataEntityType dataEntityType) {
        return new DataManagerImplement(dataEntityType);
    }
}
