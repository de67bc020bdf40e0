package app.api

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for the abstract InterpretationResult used by fetchInterpretation.
 */
class InterpretationResultType : TypeToken<InterpretationApi.InterpretationResult>()
