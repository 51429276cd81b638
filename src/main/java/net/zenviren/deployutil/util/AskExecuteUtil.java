/*
 * Asks the user, item by item, whether to run an action on each list element, and returns the
 * elements run, in list order. Elements are wrapped with their position, an optional numbered
 * summary is logged, then askMsgFunc gives each prompt and the y/n/all/none answer decides.
 */
package net.zenviren.deployutil.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;

public class AskExecuteUtil {

	private static final Logger log = LoggerFactory.getLogger(AskExecuteUtil.class);

	/**
	 * Per-item state passed to all three callbacks; attrMap lets them share data for one item.
	 */
	public static class ExecuteInfo<E>{
		E value;
		int index;
		boolean donotAsk;//执行后是否不需要再继续问了
		Map<String, Object> attrMap = new HashMap<>();//额外定义的属性

		public E getValue() {
			return value;
		}

		/**
		 * index is zero-based, so index 2 shows as "3) ".
		 */
		public String getShowIndexString(){
			return (index+1)+") ";
		}

		public int getIndex() {
			return index;
		}

		public boolean isDonotAsk() {
			return donotAsk;
		}

		public void setDonotAsk(boolean donotAsk) {
			this.donotAsk = donotAsk;
		}

		public Map<String, Object> getAttrMap() {
			return attrMap;
		}
	}

	public static <E> List<ExecuteInfo<E>> execute(List<E> list, String printMsg,
													ThrowableFunction<ExecuteInfo<E>, String> printMsgFunc,
												   ThrowableFunction<ExecuteInfo<E>, String> askMsgFunc,
												   ThrowableConsumer<ExecuteInfo<E>> execFunc)
			throws Exception {
		List<ExecuteInfo<E>> executedList = new ArrayList<>();

		List<ExecuteInfo<E>> eilist = new ArrayList<>();
		for (int i=0;i<list.size();i++){
			E value = list.get(i);
			ExecuteInfo<E> ei = new ExecuteInfo<>();
			ei.value = value;
			ei.index = i;
			eilist.add(ei);
		}

		if (printMsgFunc != null){
			List<String> printList = new ArrayList<>();
			for (ExecuteInfo<E> ei: eilist){
				printList.add(printMsgFunc.apply(ei));
			}
			log.infoList(printMsg, printList);
		}

		boolean execAll = false;
		for (ExecuteInfo<E> u: eilist){

			boolean exec = false;

			//标记为不询问的跳过
			if (u.isDonotAsk()){
				// Checked when the loop reaches the item, so printMsgFunc, which runs on every
				// item first, can set it to drop one.
				continue;
			}else if (execAll){
				//全部执行
				String askre = askMsgFunc.apply(u);
				// After "all", askMsgFunc still runs and a null result still skips; only the
				// prompt is left out.
				if (askre == null)
					continue;
				else
					exec = true;
			}else{
				String askre = askMsgFunc.apply(u);
				if (askre == null)
					continue;

				String askmsg = askre+" ";
				ReadInputUtil.ReadMsg b = ReadInputUtil.readYesOrNo(askmsg);
				if (b == ReadInputUtil.ReadMsg.YES){
					exec = true;
				}else if(b == ReadInputUtil.ReadMsg.ALL){
					exec = true;
					execAll = true;
				}else if(b == ReadInputUtil.ReadMsg.NONE){
					// "none" ends at once without running the current item.
					return executedList;
				}
			}

			if (exec){
				// An exception from execFunc propagates out of execute, so the caller gets no list
				// of items already run.
				execFunc.accept(u);
				executedList.add(u);
			}
		}

		return executedList;
	}
}
