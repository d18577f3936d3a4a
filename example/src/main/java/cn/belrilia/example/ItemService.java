/*
 * Spring service giving Item the reads and writes of BaseServiceImp through ItemMapper.
 */
package cn.belrilia.example;

import cn.belrilia.db.common.service.imp.BaseServiceImp;

import org.springframework.stereotype.Service;

@Service
public class ItemService extends BaseServiceImp<ItemMapper, Item> {
}
