package org.apache.ddlutils.platform.postgresql;

import java.io.IOException;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.Index;

/**
 * The SQL Builder for PostgreSql 15
 *
 */
public class PostgreSql15Builder extends PostgreSql12Builder {

    /**
     * Creates a new builder instance.
     *
     * @param platform The platform this builder belongs to
     */
    public PostgreSql15Builder(Platform platform) {
        super(platform);
    }

    @Override
    protected void printNullsNotDistinct(Index index) throws IOException {
        // The clause is printed only when the flag is set; otherwise the index definition gets no
        // NULLS clause.
        if(index.isNullsNotDistinct()){
            print(" NULLS NOT DISTINCT");
        }
    }
}
