// Stand-in of the host's library: runs a business logic. The one it knows, INFRAVaultsSelection,
// chooses the vaults of the collaborative space from the facts that the caller builds.
package com.dassault_systemes.iPLMBusinessLogicsOnTypes;

import java.util.List;

import com.dassault_systemes.knowledge_itfs.IKweInstance;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PLMBusinessLogicsOnTypes {

    public interface IBuildBRArguments {

        IKweInstance buildContext() throws MatrixException;

        void updateFact(IKweInstance instance);
    }

    /** Fills the values of outputs; returns 0, or 1 where no vault is assigned. */
    public static int executeComputationServiceOnTypeBL(Context context, IBuildBRArguments arguments, String logic,
            String factType, Object[][] inputs, Object[][] outputs) throws MatrixException {
        IKweInstance instance = arguments.buildContext();
        arguments.updateFact(instance);
        List<String> vaults = (List<String>) instance.getValue("Vaults");
        if (!"INFRAVaultsSelection".equals(logic) || vaults == null || vaults.isEmpty()) {
            return 1;
        }
        for (Object[] output : outputs) {
            switch ((String) output[0]) {
                case "DefaultVaultNameForCreation":
                    output[1] = vaults.get(0);
                    break;
                case "OtherVaultsForCreation":
                    output[1] = String.join(",", vaults.subList(1, vaults.size()));
                    break;
                default:
                    output[1] = String.join(",", vaults);
            }
        }
        return 0;
    }
}
