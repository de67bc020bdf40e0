package app.api

import com.evvabex.activity.model.DictBean
import com.google.gson.reflect.TypeToken

/**
 * DictBean 的 Gson 类型。
 */
class DictBeanType : TypeToken<DictBean>()
