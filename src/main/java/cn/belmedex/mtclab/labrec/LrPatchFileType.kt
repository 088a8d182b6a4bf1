/*
 * Another Gson TypeToken for LrFile, identical in type to LrFileType.
 */
package cn.belmedex.mtclab.labrec

import com.google.gson.reflect.TypeToken

class LrPatchFileType : TypeToken<LrFile>()
