/*
 * Lazily creates one shared validator that looks up a store helper by class name through
 * reflection and, when one was obtained, asks it to check the premium state.
 */
package com.evveza.meteoearth.utils.premium;

import com.mg.framework.talnelio.tools.ReflectionUtil;

public class PremiumValidator
{
    private static PremiumValidator instance = null;
    private static Object storeHelper;

    private PremiumValidator()
    {
        storeHelper = ReflectionUtil.invokeStaticNoArgs("com.evveza.meteoearth.preferences.AmazonStoreHelper", "getInstance");
    }

    public static PremiumValidator getInstance()
    {
        if(instance == null)
            instance = new PremiumValidator();

        return instance;
    }

    public void validatePremium()
    {
        if(storeHelper != null)
            ReflectionUtil.invokeNoArgs(storeHelper, "validatePremiumState");
    }
}
